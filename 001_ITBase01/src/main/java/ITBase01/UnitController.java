/*
 * Runs one map unit from an int parameter array. The constructor copies the array into data, takes
 * the start position from it, and reset creates the unit's sprites in game.controller according to
 * data[7]. Each frame, update counts down timer and advances a state machine keyed on data[0],
 * reading input, map collision regions and game.checkHit. updateSprites, reached through draw,
 * then picks an animation with setAnimation and copies x and y into sprite positions, flipping y
 * as heightPx - y. Units affect each other only through shared game objects: update calls
 * takeDamage on game.player or game.opponents and reads their data[1] and data[10].
 */
package ITBase01;

class UnitController
{

	/**
	 * Horizontal position; the sprite's screen x is derived from it directly.
	 */
	int	x;
	/**
	 * Forward position. Sprites are placed at game.map.heightPx - y, so a larger y is drawn higher
	 * on screen.
	 */
	int	y;
	int	unusedValue;
	/**
	 * Decremented once per update down to 0. States wait for it to reach 0 before moving on.
	 */
	int	timer;
	/**
	 * Frames left before the next wall-contact damage. It is set back to 3 on every frame without
	 * contact.
	 */
	int	hitDelay;
	boolean	unusedFlag;
	boolean	otherUnusedFlag;
	boolean	particleVisible[];
	/**
	 * Index of the main sprite in game.controller.objects.
	 */
	int	sprite;
	/**
	 * Only kinds 0 to 9 create this sprite, and only they position it.
	 */
	int	shadowSprite;
	int	particleSprites[];
	int	particleTimers[];
	/**
	 * Copied unit values. Roles visible here: [0] state, [1] speed added to y, [2] the amount
	 * takeDamage reduces, [3] drawn lift and [4] its per-frame change, [5] particle count, [6]
	 * sprite set with 18 frames per set, [7] kind, [8] and [9] start position, [10] damage this
	 * unit deals, [11] speed cap, [12] acceleration step, [13] computer sideways step, [14]
	 * one-frame animation flag, [15] id for checkHit, where 0 also gets canvas messages.
	 */
	int	data[];
	ITGame01	game;
	
	public UnitController(ITGame01 game, int values[])
	{
		this.game = game;
		// Copied element by element, so later writes to data do not reach the caller's array.
		data = new int[values.length];
		for(int i = 0; i < values.length; i++)
			data[i] = values[i];

		// Read only here. Later calls to reset keep the current x and y.
		x = data[8];
		y = data[9];
		reset();
	}
	
	public void reset()
	{
		// All three particle arrays are allocated for every kind, but only kinds 0 to 9 fill them.
		particleSprites = new int[data[5]];
		particleTimers = new int[data[5]];
		particleVisible = new boolean[data[5]];
		switch(data[7])
		{
		// Kinds 0 to 9 share one setup: a shadow, data[5] particles, and a body sprite whose frame
		// base is 18 * data[6].
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			shadowSprite = game.controller.addObject(-1, x - 6, game.map.heightPx - y - 5, 81, 1, 1, 0xf00f);
			for(int i = 0; i < data[5]; i++)
			{
				particleSprites[i] = game.controller.addObject(-1, x, game.map.heightPx - y - 10, 82, 7, 2, 0xd002);
				game.controller.objects[particleSprites[i]].extraOffset = i % 7;
				// This staggers the first respawns. With r = game.random(4), i = 3 gives an offset
				// of 3 and a timer of 10 + r - 6 + 0; i = 8 gives an offset of 1 and a timer of 10
				// + r - 2 + 2.
				particleTimers[i] = (10 + game.random(4)) - game.controller.objects[particleSprites[i]].extraOffset * 2 + i % 3;
				particleVisible[i] = false;
			}

			sprite = game.controller.addObject(-1, x, game.map.heightPx - y - data[3] + 10, 0 + data[6] * 18, 2, 2, 1);
			break;

		// Kinds 10 to 13 get a single sprite and no shadow or particles. update and updateSprites
		// handle each of them separately.
		case 10:
			sprite = game.controller.addObject(-1, x, game.map.heightPx - y, 72, 1, 1, 0xb002);
			break;

		case 11:
			sprite = game.controller.addObject(-1, x, game.map.heightPx - y, 88, 1, 1, 2);
			break;

		case 12:
			sprite = game.controller.addObject(-1, x, game.map.heightPx - y, 78, 1, 1, 0xb002);
			break;

		case 13:
			sprite = game.controller.addObject(-1, x, game.map.heightPx - y, 53, 1, 1, 0xb001);
			break;
		}
	}

	/**
	 * Codes 0 to 8 serve kinds 0 and 1 and add 18 * data[6] to the frame. They restart only when
	 * frameBase differs, because updateSprites calls them every frame. Codes 10 and up are called
	 * once on a state change and restart unconditionally.
	 */
	public void setAnimation(int i)
	{
		switch(i)
		{
		case 0:
			if(game.controller.objects[sprite].frameBase != 0 + 18 * data[6])
				game.controller.addObjectAt(sprite, 0 + 18 * data[6], 2, 2, 1);
			break;

		case 1:
			if(game.controller.objects[sprite].frameBase != 2 + 18 * data[6])
				game.controller.addObjectAt(sprite, 2 + 18 * data[6], 1, 1, 2);
			break;

		case 2:
			if(game.controller.objects[sprite].frameBase != 3 + 18 * data[6])
				game.controller.addObjectAt(sprite, 3 + 18 * data[6], 2, (10 - data[1]) / 3 + 1, 1);
			break;

		case 3:
			if(game.controller.objects[sprite].frameBase != 5 + 18 * data[6])
				game.controller.addObjectAt(sprite, 5 + 18 * data[6], 2, 2, 2);
			break;

		case 4:
			if(game.controller.objects[sprite].frameBase != 7 + 18 * data[6])
				game.controller.addObjectAt(sprite, 7 + 18 * data[6], 2, 2, 2);
			break;

		case 5:
			// The frame depends on the set. Set 2 uses 14 + 36 = 50, set 3 uses 4 + 54 = 58, and
			// any other set uses 9 + 18 * data[6].
			switch(data[6])
			{
			case 2:
				if(game.controller.objects[sprite].frameBase != 14 + 18 * data[6])
					game.controller.addObjectAt(sprite, 14 + 18 * data[6], 1, 3, 1);
				break;

			case 3:
				if(game.controller.objects[sprite].frameBase != 4 + 18 * data[6])
					game.controller.addObjectAt(sprite, 4 + 18 * data[6], 1, 3, 1);
				break;

			default:
				if(game.controller.objects[sprite].frameBase != 9 + 18 * data[6])
					game.controller.addObjectAt(sprite, 9 + 18 * data[6], 5, 3, 1);
				break;
			}
			break;

		case 6:
			if(game.controller.objects[sprite].frameBase != 14 + 18 * data[6])
				game.controller.addObjectAt(sprite, 14 + 18 * data[6], 2, 2, 1);
			break;

		case 7:
			if(game.controller.objects[sprite].frameBase != 16 + 18 * data[6])
				game.controller.addObjectAt(sprite, 16 + 18 * data[6], 1, 1, 1);
			break;

		case 8:
			if(game.controller.objects[sprite].frameBase != 14 + 18 * data[6])
				game.controller.addObjectAt(sprite, 14 + 18 * data[6], 1, 1, 1);
			break;

		case 10:
			game.controller.addObjectAt(sprite, 72, 1, 1, 0xb001);
			break;

		case 11:
			game.controller.addObjectAt(sprite, 73, 2, 4, 0xb002);
			break;

		case 12:
			game.controller.addObjectAt(sprite, 73, 2, -2, 0xb013);
			break;

		case 20:
			game.controller.addObjectAt(sprite, 88, 1, 1, 0xb001);
			break;

		case 21:
			game.controller.addObjectAt(sprite, 63, 3, 2, 2);
			break;

		case 22:
			game.controller.addObjectAt(sprite, 65, 2, 2, 1);
			break;

		case 23:
			game.controller.addObjectAt(sprite, 63, 3, -2, 19);
			break;

		case 30:
			game.controller.addObjectAt(sprite, 78, 1, 1, 0xb001);
			break;

		case 31:
			game.controller.addObjectAt(sprite, 79, 1, 4, 0xb002);
			break;

		case 40:
			game.controller.addObjectAt(sprite, 53, 1, 1, 0xb001);
			break;

		case 41:
			game.controller.addObjectAt(sprite, 45, 2, 3, 0xb001);
			break;

		case 42:
			game.controller.addObjectAt(sprite, 47, 2, 3, 0xb001);
			break;
		}
	}

	/**
	 * Order per frame: timer countdown, wall contact, the data[2] check, and then the
	 * kind-specific state machine.
	 */
	public void update()
	{
		if(timer > 0)
			timer--;
		byte wall;
		// Units with data[15] of 10 or more skip the map test entirely.
		if(data[15] < 10)
			wall = game.map.regionCollisionFlag(x - 5, game.map.heightPx - y + 2, 13, 10);
		else
			wall = 0;
		// touching the map pushes the unit back towards the middle
		if(wall != 0 && data[0] != 5 && data[0] != 4 && data[0] != 8 && data[7] != 11)
		{
			if(wall == 2)
				hitDelay = 0;
			// Each contact frame costs 1 speed. A flag of 2, or a speed already at 0, makes the
			// damage land on this frame.
			if(data[1] > 0)
				data[1]--;
			else
				hitDelay = 0;
			// Moves 6 toward game.map.widthPx / 2.
			if(x > game.map.widthPx / 2)
				x -= 6;
			else
				x += 6;
			// hitDelay starts at 3 from the last clear frame. During steady contact it counts 2,
			// 1, 0, so takeDamage(0) lands on every fourth frame.
			if(hitDelay == 0)
			{
				takeDamage(0);
				hitDelay = 3;
			} else
			{
				hitDelay--;
			}
		} else
		{
			hitDelay = 3;
		}
		// While data[2] is 0, kinds 0 and 1 are put back into state 5 every frame unless they are
		// in state 5 or 8.
		if(data[2] == 0 && data[0] != 5 && data[0] != 8)
			takeDamage(0);

		switch(data[7])
		{
		case 0:
		case 1:
			switch(data[0])
			{
			case 0:
				if(game.key != 0 || game.dirX != 0 || game.dirY != 0)
					data[0] = 1;
				break;

			case 1:
				if(data[7] == 0)
				{
					data[3] = 0;
					// Keys 1, 3, 7 and 9 switch to state 3 (keys 1 and 7) or state 2 (keys 3 and
					// 9) for 4 frames.
					if(game.key != 1 && game.key != 3 && game.key != 7 && game.key != 9)
					{
						if(game.fire > 0)
						{
							data[0] = 4;
							// State 4 adds data[4] to data[3] and then decrements data[4].
							// Starting at 7 over 15 frames, it adds 7 + 6 + ... + (-7) = 0, so the
							// lift ends where it began.
							timer = 15;
							data[4] = 7;
						} else
						if(game.dirY < 0 && data[1] > 0 || game.dirY > 0 && data[1] < data[11])
						{
							if(game.dirY == -1 && data[1] > 1)
								data[14] = 1;
							data[1] += game.dirY * data[12];
						}
						// Integer division: a dirX of 1 moves 36 / 8 = 4, and -1 moves -4.
						x += (game.dirX * 3 * 12) / 8;
					} else
					{
						timer = 4;
						if(game.key == 1 || game.key == 7)
							data[0] = 3;
						else
							data[0] = 2;
					}
				} else
				{
					// computer controlled unit
					data[3] = 0;
					if(game.player.x - x < 14 && game.player.x - x > -14 && game.player.y - y < 14 && game.player.y - y > -14 && game.player.data[0] != 5)
					{
						timer = 4;
						if(x > game.player.x)
							data[0] = 3;
						else
							data[0] = 2;
					} else
					{
						// Checks a 6-high band just above the unit's screen position. If it is
						// blocked, a fast unit whose nearer 3-high band is also blocked jumps into
						// state 4. A stopped unit picks a sideways step toward x 60. Otherwise the
						// unit brakes by 1 and sets the animation flag.
						if(game.map.regionCollisionFlag(x - 5, game.map.heightPx - ((y - 2) + 10), 13, 6) != 0)
						{
							byte ahead = game.map.regionCollisionFlag(x - 5, game.map.heightPx - y + 2 - 3, 13, 3);
							if(data[1] > 5 && ahead != 0)
							{
								data[0] = 4;
								timer = 15;
								data[4] = 7;
							} else
							if(data[1] == 0)
							{
								if(data[13] == 0)
									data[13] = x >= 60 ? -3 : 3;
							} else
							{
								data[1]--;
								data[14] = 1;
								data[13] = 0;
							}
						} else
						if(game.map.regionCollisionFlag(x - 5, game.map.heightPx - ((y - 2) + 30), 13, 45) != 0)
						{
							if(data[13] == 0)
								data[13] = x >= 60 ? -3 : 3;
						} else
						{
							data[13] = 0;
							// On a clear road the unit accelerates by data[12] toward a target.
							// The target is data[11] when the player's x exceeds this unit's x by
							// more than 60, and data[11] * 15 / 10 otherwise; for example 10 gives
							// 15.
							if(data[1] < (game.player.x - 60 > x ? data[11] : data[11] * 15 / 10))
								data[1] += data[12];
							else
								data[1] = game.player.x - 60 > x ? data[11] : data[11] * 15 / 10;
						}
						// The sideways step is reversed when the spot it would reach is blocked.
						if(game.map.regionCollisionFlag((x - 5) + data[13], game.map.heightPx - ((y - 2) + data[1] / 3), 13, 3) != 0)
							data[13] *= -1;
						// A step of 3 moves 36 / 8 = 4 pixels.
						x += (data[13] * 12) / 8;
					}
				}
				int hit = game.checkHit(data[15], x - 4, y + 7 + 8, 9, 8);
				// Results 100 and 11 trigger nothing here. In states 4 and 8, only 11 matters, and
				// it switches to state 8.
				if(data[0] != 4 && data[0] != 8)
				{
					if(hit != 100 && hit != 11)
					{
						switch(hit)
						{
						case 10:
						case 11:
						case 13:
							takeDamage(0);
							break;

						case 12:
							// This enters state 8 with lift step 10 for 21 frames, which sums 10
							// down to -10 for a net of 0. When the timer reaches 0, state 8 calls
							// takeDamage(10).
							data[0] = 8;
							data[1] = 15;
							data[3] = 0;
							data[4] = 10;
							timer = 21;
							break;

						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
							// Hit 23 in state 2, or hit 22 in state 3, spawns three effect objects
							// and shoves the unit 4 sideways instead of damaging it.
							if(data[0] == 2 && hit == 23 || data[0] == 3 && hit == 22)
							{
								if(data[0] == 2)
								{
									game.controller.addObject(-1, x - 2 + 7, game.map.heightPx - y - 2, 75, 2, 3, 0);
									game.controller.addObject(-1, x - 2 + 6, game.map.heightPx - y - 4, 75, 2, 3, 0);
									game.controller.addObject(-1, x - 2 + 5, game.map.heightPx - y - 3, 75, 2, 3, 0);
									x -= 4;
									break;
								}
								game.controller.addObject(-1, x - 2 - 7, game.map.heightPx - y - 2, 75, 2, 3, 0);
								game.controller.addObject(-1, x - 2 - 6, game.map.heightPx - y - 4, 75, 2, 3, 0);
								game.controller.addObject(-1, x - 2 - 5, game.map.heightPx - y - 3, 75, 2, 3, 0);
								x += 4;
								break;
							}
							if(hit == 20)
							{
								// Damage is taken from data[10] of the hitter: the player for 20,
								// and opponents[0] for 21 to 24.
								takeDamage(game.player.data[10]);
								break;
							}
							takeDamage(game.opponents[0].data[10]);
							break;

						case 51: 
							if(data[15] == 0)
							{
								game.canvas.message = game.texts[18][0];
								game.canvas.messageTimer = 15;
								game.canvas.messageStyle = 1;
								game.canvas.stopSound();
								game.canvas.playSound(4, 1);
							}
							// Adds 30, capped at 100 only for data[15] == 0.
							data[2] += 30;
							if(data[15] == 0 && data[2] > 100)
								data[2] = 100;
							break;

						case 52: 
							if(data[15] == 0)
							{
								game.canvas.message = game.texts[19][0];
								game.canvas.messageTimer = 15;
								game.canvas.messageStyle = 1;
								game.canvas.stopSound();
								game.canvas.playSound(4, 1);
							}
							// Raises the speed cap by 3.
							data[11] += 3;
							break;
							
						default:
							if(data[7] == 0)
							{
								// The hit - 1 index expects rival results to start at 1. A result of
								// 0 sends a computer unit into state 4.
								data[1] = game.opponents[hit - 1].data[1];
								break;
							}
							if(hit != 0)
							{
								if(data[13] == 0)
									data[13] = x >= 60 ? -3 : 3;
								break;
							}
							data[0] = 4;
							timer = 15;
							data[4] = 7;
							
							break;
						}
					}
				} else
				{
					if(hit == 11)
						data[0] = 8;
				}
				// Speed reaches y at data[1] / 3 * 12 / 8. For example, 15 gives 5 * 12 / 8 = 7,
				// and 10 gives 36 / 8 = 4.
				y += ((data[1] / 3) * 12) / 8;
				if(data[11] - data[1] >= 0)
					game.controller.objects[sprite].frameDelay = ((data[11] - data[1]) / 3) + 1;
				else
					game.controller.objects[sprite].frameDelay = 1;
				break;

			case 2:
				if(timer == 0)
				{
					data[0] = 1;
					if(data[7] > 0)
						data[1] = (data[1] * 9) / 10;
				}
				y += ((data[1] / 3) * 12) / 8;
				if(data[7] == 0 && game.key == 9)
					x += (game.dirX * 3 * 12) / 8;
				break;

			case 3:
				if(timer == 0)
				{
					data[0] = 1;
					if(data[7] > 0)
						data[1] = (data[1] * 9) / 10;
				}
				if(data[7] == 0 && game.key == 7)
					x += (game.dirX * 3 * 12) / 8;
				y += ((data[1] / 3) * 12) / 8;
				break;

			case 4:
				game.collisionActive = true;
				// Sampled every frame, but acted on only when timer reaches 0, at the end of the
				// jump.
				int airHit = game.checkHit(data[15], x, y + data[1] / 3, 9, 17);
				if(timer == 0)
				{
					if(airHit == 11 || airHit == 100)
					{
						// A miss clears the combo, returns the unit to state 1, and keeps 80
						// percent of its speed.
						game.combo = 0;
						data[0] = 1;
						data[1] = (data[1] * 8) / 10;
					} else
					{
						if(data[15] == 0)
							game.combo++;
						if(game.combo > 1)
						{
							game.canvas.message = game.combo + game.texts[17][0];
							game.canvas.messageTimer = 15;
							game.canvas.messageStyle = 1;
						}
						game.canvas.stopSound();
						game.canvas.playSound(6, 1);
						// Result 0 means the player, and results 1 to 9 mean opponents[airHit - 1].
						if(airHit == 0)
							game.player.takeDamage(20);
						else
						if(airHit < 10)
							game.opponents[airHit - 1].takeDamage(20);
						else
						if(airHit == 12)
						{
							// Result 12 starts the same 21-frame arc as state 8, but the unit
							// stays in state 4.
							timer = 21;
							data[1] = 15;
							data[3] = 0;
							data[4] = 10;
						} else
						{
							// Any other result starts another 15-frame jump with 3 more speed.
							timer = 15;
							data[1] = data[1] + 3;
							data[4] = 7;
						}
					}
				}
				if(airHit == 11)
					data[0] = 8;
				y += ((data[1] / 3) * 12) / 8;
				data[3] += data[4];
				data[4]--;
				break;

			case 5:
				if(data[2] == 0)
				{
					// With data[2] at 0, the unit stays in state 5. For data[15] == 0 outside game
					// over, it sets game.gameState to 99 once timer runs out.
					if(timer == 0 && data[15] == 0 && !game.gameOver)
					{
						game.gameState = 99;
						game.modeTimer = 0;
					}
				} else
				{
					if(timer == 0)
					{
						// respawn at the start column, moved back until clear of the map
						x = game.map.startX;
						// The inner loop tests before each decrement, so y ends one step past the
						// first clear spot. It then steps back 37 more, and the outer loop repeats
						// if that spot is blocked.
						for(byte blocked = game.map.regionCollisionFlag(x - 5, game.map.heightPx - y + 2, 13, 10); blocked != 0; blocked = game.map.regionCollisionFlag(x - 5, game.map.heightPx - y + 2, 13, 10))
						{
							byte inside = game.map.regionCollisionFlag(x - 5, game.map.heightPx - y + 2, 13, 10);
							while(inside != 0)
							{
								inside = game.map.regionCollisionFlag(x - 5, game.map.heightPx - y + 2, 13, 10);
								y--;
							}

							y -= 12 * 3 + 1;
						}

						data[0] = 1;
					}
					// In the last 15 of the 20 frames, data[2] and speed drain by 1 each frame
					// while speed remains.
					if(data[2] > 0 && timer < 15 && data[1] > 0)
						data[2]--;
					if(data[1] > 0 && timer < 15)
						data[1]--;
					y += ((data[1] / 3) * 12) / 8;
					// Reached only with data[2] positive at the start of the frame, so the message
					// fires on the frame the drain empties it.
					if(data[2] == 0 && !game.gameOver)
					{
						if(data[15] == 0)
						{
							game.canvas.message = game.texts[22][0];
							game.canvas.messageTimer = 30;
							game.canvas.messageStyle = 0;
						} else
						{
							game.canvas.message = game.texts[21][0];
							game.canvas.messageTimer = 15;
							game.canvas.messageStyle = 1;
						}
						timer = 30;
					}
				}
				break;

			case 8:
				if(timer == 0)
					takeDamage(10);
				y += ((data[1] / 3) * 12) / 8;
				data[3] += data[4];
				data[4]--;
				break;
			}
			break;

		case 10:
			// Kind 10 cycles through its states on the timer, which starts at 0. It holds state 1
			// for 30 frames shifted by (3, 4), state 2 for 4 frames, and state 0 for 100 frames
			// with the shift undone.
			switch(data[0])
			{
			case 0:
				if(timer == 0)
				{
					timer = 30;
					data[0] = 1;
					setAnimation(11);
					x += 3;
					y += 4;
				}
				break;

			case 1:
				if(timer == 0)
				{
					timer = 4;
					data[0] = 2;
					setAnimation(12);
				}
				break;

			case 2:
				if(timer == 0)
				{
					timer = 100;
					data[0] = 0;
					setAnimation(10);
					x -= 3;
					y -= 4;
				}
				break;
			}
			break;

		case 11:
			// Kind 11 cycles with timers of 4, 30, 4 and 50. It is also exempt from wall pushes.
			switch(data[0])
			{
			case 0:
				if(timer == 0)
				{
					timer = 4;
					data[0] = 1;
					setAnimation(21);
				}
				break;

			case 1:
				if(timer == 0)
				{
					timer = 30;
					data[0] = 2;
					setAnimation(22);
					data[13] = 4 * (x > 60 ? -1 : 1);
					data[4] = 15;
				}
				break;

			case 2:
				if(timer == 0)
				{
					timer = 4;
					data[0] = 3;
					setAnimation(23);
					data[3] = 0;
				} else
				{
					// Each frame re-aims at x 142 or x -5 using the remaining distance over the
					// remaining frames. At x = 20 with 30 frames left going right, the distance is
					// 122, the step is 4, and the unit moves 48 / 8 = 6.
					int distance = 0;
					if(data[13] > 0)
						distance = 142 - x;
					else
						distance = -1 * (x + 5);
					data[13] = distance / timer;
					x += (data[13] * 12) / 8;
					// Starting at 15 over 30 frames, the lift adds 15 + 14 + ... + (-14) = 15. It
					// is zeroed when state 3 begins.
					data[3] += data[4];
					data[4]--;
				}
				break;

			case 3:
				if(timer == 0)
				{
					timer = 50;
					data[0] = 0;
					setAnimation(20);
				}
				break;
			}
			break;

		case 12:
			switch(data[0])
			{
			case 0:
				game.collisionActive = true;
				// Uses data[6], not data[15], as the id. Any result other than 100 shows animation
				// 31 for 4 frames.
				int hit = game.checkHit(data[6], x + 3, y, 14, 20);
				if(hit != 100)
				{
					timer = 4;
					data[0] = 1;
					setAnimation(31);
				}
				break;

			case 1:
				if(timer == 0)
				{
					data[0] = 0;
					setAnimation(30);
				}
				break;
			}
			break;

		case 13:
			switch(data[0])
			{
			case 0:
				if(timer == 0)
				{
					// Each cycle reverses the direction and moves for 40 frames, then rests for
					// 20.
					data[13] *= -1;
					if(data[13] > 0)
						setAnimation(41);
					else
						setAnimation(42);
					data[0] = 1;
					timer = 40;
				}
				break;

			case 1:
				if(timer > 0)
					x += (data[13] * 12) / 8;
				else
				{
					setAnimation(40);
					timer = 20;
					data[0] = 0;
				}
				break;
			}
			break;
		}
	}

	public void updateSprites()
	{
		switch(data[7])
		{
		case 0:
		case 1:
			switch(data[0])
			{
			case 0:
				setAnimation(0);
				break;

			case 1:
				// A speed of 2 or less with no horizontal input shows the idle frames; otherwise
				// the moving frames are shown.
				if(data[1] <= 2 && game.dirX == 0)
					setAnimation(1);
				else
					setAnimation(2);
				break;

			case 2:
				setAnimation(3);
				break;

			case 3:
				setAnimation(4);
				break;

			case 4:
				setAnimation(5);
				break;

			case 5:
				setAnimation(6);
				break;

			case 8:
				setAnimation(8);
				break;
			}
			// The flag from update overrides the state animation for this one frame only.
			if(data[14] == 1)
				setAnimation(7);
			data[14] = 0;
			for(int i = 0; i < data[5]; i++)
			{
				particleTimers[i]--;
				// Each particle respawns when its own timer runs out. It is placed randomly from x
				// - 5 onward and keeps the visibility chosen at respawn until its next respawn.
				if(particleTimers[i] <= 0)
				{
					game.controller.addObjectAt(particleSprites[i], 82, 7, 2, 0xd002);
					particleTimers[i] = 10 + game.random(4);
					game.controller.objects[particleSprites[i]].posX = (x - 5) + game.random(12);
					game.controller.objects[particleSprites[i]].posY = game.map.heightPx - y;
					particleVisible[i] = data[1] > 2 && data[0] != 0 && data[0] != 4 && data[0] != 8;
				}
				if(particleVisible[i])
					game.controller.objects[particleSprites[i]].animState = 0;
				else
					game.controller.objects[particleSprites[i]].animState = 10;
			}

			game.controller.objects[sprite].posX = x - 10;
			// The body is drawn data[3] higher, which is how the jump and knock-back arcs appear.
			game.controller.objects[sprite].posY = game.map.heightPx - y - data[3] - 10;
			game.controller.objects[shadowSprite].posX = x - 4;
			// The player's shadow lifts 3 while it moves forward with dirY == -1.
			game.controller.objects[shadowSprite].posY = (game.map.heightPx - y) + 12 + ((data[0] == 1 && data[1] > 1 && data[7] == 0 && game.dirY == -1) ? -3 : 0);
			break;

		case 10:
			// Only posY follows for this kind; posX stays where reset placed it.
			game.controller.objects[sprite].posY = game.map.heightPx - y;
			break;

		case 11:
			game.controller.objects[sprite].posX = x;
			// The lift is applied at a third of data[3].
			game.controller.objects[sprite].posY = game.map.heightPx - (y + data[3] / 3);
			break;

		case 13:
			game.controller.objects[sprite].posX = x;
			break;
		}
	}

	public void draw()
	{
		updateSprites();
	}

	/**
	 * Only kinds 0 and 1 react. Every call enters state 5 for 20 frames, even with 0 damage or
	 * data[2] already at 0. Feedback and the effect object appear only while data[2] is positive.
	 */
	public void takeDamage(int damage)
	{
		if(data[7] <= 1)
		{
			data[0] = 5;
			timer = 20;
			if(data[2] > 0)
			{
				if(data[15] == 0)
				{
					game.canvas.vibrate(200);
					game.canvas.stopSound();
					game.canvas.playSound(5, 1);
					game.canvas.message = game.texts[20][game.random(game.texts[20].length)];
					game.canvas.messageTimer = 5;
					game.canvas.messageStyle = 1;
				}
				// The test is strict, so equal damage empties data[2]. With data[2] = 30, a damage
				// of 20 leaves 10, and a damage of 30 leaves 0 and shows the defeat message.
				if(data[2] > damage)
					data[2] -= damage;
				else
				{
					data[2] = 0;
					if(data[15] == 0)
					{
						game.canvas.message = game.texts[22][0];
						game.canvas.messageTimer = 30;
						game.canvas.messageStyle = 0;
					} else
					{
						game.canvas.message = game.texts[21][0];
						game.canvas.messageTimer = 15;
						game.canvas.messageStyle = 1;
					}
				}
				game.controller.addObject(-1, x - 2, (game.map.heightPx - y) - 7, 67, 1, 6, 0);
			}
		}
	}

}
