package ITBase01;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
    Esta clase tiene los métodos de lectura de archivos en JAR, procesamiento de archivos y prepara el contenido a usar por ninjaGame
*/
public class GameController {
    ITGame01 game;

    /**
     * Hard cap on live animation objects; addObject returns -1 once all of them are in use.
     */
    final int MAX_OBJECTS = 200;
    int objectCount;
    /**
     * freeSlots[0..objectCount-1] holds the indices of live objects in draw order, and the rest
     * holds free indices. Each index from 0 to 199 appears exactly once.
     */
    int[] freeSlots;
    Animation[] objects;

    MenuList painter; //manager of all menus

    /**
     * Holds game.gameState while a menu is open; restorePreviousState puts it back.
     */
    int savedState; //saved game state
    int state; //current menu state
    int previousState; //previous menu state

    /**
     * Defaults written on first run: control mode, sound option and level, in that order.
     */
    byte[] prefsData = {1,1,0}; //Almacena las pref globales

    public GameController(ITGame01 game) {
        this.game = game;
    }
    //regresa una imagen leida de un PNG desde el JAR sin importar su tamaño
    public Image loadImage(String str) {
        // Collecting before and after gives the decoded image as much free heap as the device
        // allows.
        System.gc();
        Image image = null;
        try{
            // Returns null when the PNG cannot be read, so callers must check the result.
            image = Image.createImage(str);
        }catch (IOException ex){
            System.out.println("Error leyendo PNG: " + str);
        }
        System.gc();
        return image;
    }
    //Almacena los datos de un archivo en un arreglo
    public void readBytes(byte[] ret, String str) {
        System.gc();
        // A missing resource gives a null stream; the resulting exception is swallowed and ret is
        // left as it was.
        InputStream inputStream = getClass().getResourceAsStream(str);
        try{
            for (int off = 0, n; off < ret.length && (n = inputStream.read(ret, off, ret.length - off)) > 0; off += n) {}
            inputStream.close();
        }catch (Exception e){}
        System.gc();
    }
    //Lee la particion idx del archivo str, usando los tamaños del array filesizes
    public byte[] readChunk(String str, int idx, short[] filesizes){
        System.gc();
        InputStream inputStream = getClass().getResourceAsStream(str);
        // The buffer is allocated before reading, so any failure returns a zero-filled array of
        // the partition's size.
        byte[] ret = new byte[filesizes[idx]];
        try{
            // Partitions lie back to back, so partition idx starts at the sum of the earlier
            // sizes. For example, sizes {100, 200, 50} with idx 2 skip 300 bytes and read 50.
            // skip and read may move fewer bytes than asked, so each is repeated until it is done.
            for (int j = 0; j < idx; j++)  for (long left = filesizes[j], n; left > 0 && (n = inputStream.skip(left)) > 0; left -= n) {} //saltar particiones
            for (int off = 0, n; off < ret.length && (n = inputStream.read(ret, off, ret.length - off)) > 0; off += n) {} //leer particion correspondiente y guardar en arreglo
            inputStream.close();
        }catch (Exception e){}
        System.gc();
        return ret;
    }
    //Lee un archivo de Shorts
    public void readShorts(short[] ret, String str) {
        System.gc();
        InputStream inputStream = getClass().getResourceAsStream(str);
        try{
            for (int i = 0; i < ret.length; i++)
            {
                // Values are big-endian: bytes 0x01 0x2C give 300.
                ret[i] = (short)(inputStream.read() << 8); //read hi-byte
                ret[i] |= inputStream.read(); //read lo-byte
            }
            inputStream.close();
        }catch (Exception e){}
        System.gc();
    }
    //Lee un archivo sin definir el tamaño
    public byte[] readAll(String str) {
        byte[] ret = null;
        System.gc();
        InputStream inputStream = getClass().getResourceAsStream(str);
        try {
            int bufsize = 0;
            int skipSize = 0;
            // The resource length is not known up front, so a first stream is skipped through in
            // 1024-byte steps to count it. A 2500-byte file counts as 1024 + 1024 + 452.
            while ((skipSize = (int)inputStream.skip(1024)) > 0) {
                bufsize += skipSize;
            }
            inputStream.close();
            ret = null;
            System.gc();
            ret = new byte[bufsize];
            // Skipping consumed the first stream, so the resource is opened again to read the
            // bytes.
            InputStream rereadStream = this.getClass().getResourceAsStream(str);
            // read may return fewer bytes than asked, so it is repeated until the buffer is full.
            for (int off = rereadStream.read(ret, 0, ret.length);
                         off < ret.length;
                         off += rereadStream.read(ret, off, ret.length - off)) {}
            rereadStream.close();
        } catch (Exception ex) {}
        System.gc();
        return ret;
    }

    //gestion de objetos de animacion
    public int addObject(int index, int x, int y, int startFrame, int frameCount, int repeatCount, int layer) {
        if (index < 0) {
            if (this.objectCount == MAX_OBJECTS) {
                return -1;
            }
            index = this.freeSlots[this.objectCount++];
            this.objects[index] = new Animation();
        }
        this.objects[index].init(x, y, startFrame, frameCount, repeatCount, layer);
        return index;
    }
    /**
     * Restarts the object at index from its current position; index must refer to a live object.
     */
    public int addObjectAt(int index, int startFrame, int frameCount, int repeatCount, int layer) {
        return addObject(index, this.objects[index].posX, this.objects[index].posY, startFrame, frameCount, repeatCount, layer);
    }
    public void initObjects() {
        this.objectCount = 0;
        this.freeSlots = new int[MAX_OBJECTS];
        this.objects = new Animation[MAX_OBJECTS];
        for (int i = 0; i < MAX_OBJECTS; i++) {
            this.freeSlots[i] = i;
        }
    }
    /**
     * Does not free the slot: it zeroes the counters, and the slot is reclaimed only when
     * removeDeadObjects sees advance() return true. Returns -1 so callers can write handle =
     * releaseObject(handle).
     */
    public int releaseObject(int index) {
        if (index != -1) {
            this.objects[index].frameCount = 0;
            this.objects[index].repeatsLeft = 0;
        }
        return -1;
    }
    public void disposeObjects() {
        this.objects = null;
        this.freeSlots = null;
        this.objectCount = 0;
    }
    /**
     * Calls advance() on every live object, so this also steps each animation once per call.
     */
    public void removeDeadObjects() { //por cada objeto del sistema actualizar su animacion y si muere, quitarlo
        for (int i = 0; i < this.objectCount; i++) {
            if (this.objects[this.freeSlots[i]].advance()) {
                int index = this.freeSlots[i];
                this.objects[index] = null;
                // Swap-remove: the last live index moves into position i and the freed index goes
                // just past the live range. i is stepped back so the moved entry is still advanced
                // in this pass. Live [4,7,9] with 7 finishing becomes [4,9], with 7 at
                // freeSlots[2]. Draw order changes, so sort again afterwards.
                this.freeSlots[i--] = this.freeSlots[--this.objectCount];
                this.freeSlots[this.objectCount] = index;
            }
        }
    }
    //Ordenar objetos de animacion por prioridad
    public void sortByPriority() {
        // Bubble sort of the live entries only, higher layer first. The strict < keeps equal
        // layers in their current order. Only freeSlots is reordered; objects stay at their
        // indices.
        for (int i = this.objectCount - 1, a = 0; a < this.objectCount; i--, a++) {
            for (int j = 0; j < i; j++) {
                if (this.objects[this.freeSlots[j]].layer < this.objects[this.freeSlots[j + 1]].layer) {
                    int index = this.freeSlots[j + 1];
                    this.freeSlots[j + 1] = this.freeSlots[j];
                    this.freeSlots[j] = index;
                }
            }
        }
    }

    //Metodos para los menus

    public void setState(int newState) {
        // The game state is parked and replaced by 900 while the menu is up. Calling this while
        // gameState is already 900 would save 900, so handleCommand restores first before
        // reopening a menu.
        this.savedState = this.game.gameState;
        this.game.gameState = 900;
        this.previousState = this.state;
        this.state = newState;

        switch (this.state)
        {
        case 0: //Menu principal
            painter.reset();
            if (game.level > 0) {
                // The last argument of each item matches a case label of handleCommand. Continue
                // is offered only once a level above 0 has been reached.
                painter.addItemAt(0, game.texts[1][0], 1); //continue
            }
            painter.addItemAt(0, game.texts[0][0], 0); //new game
            // The control-mode option is only listed on touch screens.
            if (game.canvas.touchEnabled) {
                painter.addOption(0, game.texts[2], 10, game.controlMode); //front movement
            }
            painter.addOption(0, game.texts[3], 11, game.soundOption); //sound
            painter.addItemAt(0, game.texts[6][0], 6); //instructions
            painter.addItemAt(0, game.texts[7][0], 7); //story
            painter.addItemAt(0, game.texts[9][0], 9); //exit
            painter.selectFirstItem();

            break;

        case 1: //Menu de pausa
            painter.reset();
            painter.addItemAt(0, game.texts[1][0], 1); //continue
            if (game.canvas.touchEnabled) {
                painter.addOption(0, game.texts[2], 10, game.controlMode); //front movement
            }
            painter.addOption(0, game.texts[3], 11, game.soundOption); //sound
            painter.addItemAt(0, game.texts[6][0], 6); //instructions
            painter.addItemAt(0, game.texts[13][0], 12); //credits
            painter.addItemAt(0, game.texts[8][0], 8); //main menu
            painter.addItemAt(0, game.texts[9][0], 9); //exit
            painter.selectFirstItem();

            break;

        case 6: //Instrucciones
            painter.reset();
            loadInstructionStrings();
            painter.startScrollWith(0, 1);
            break;

        case 7: //Introduccion / historia
            painter.reset();
            loadStoryStrings();
            painter.startScrollWith(0, 1);
            break;

        case 8: //volver a menu
            painter.reset();
            loadStoryStrings();
            painter.startScrollWith(0, 1);
            break;

        case 9: //preguntar salir del juego
            painter.reset();
            loadDialogStrings();
            painter.startScrollWith(0, 1);
            break;
        }
    }

    public void restorePreviousState() {
        painter.detach();
        this.game.gameState = savedState; //set game state back to saved state
    }

    public void chooseState() {
        int action = 0;

        // Actions fire only on the frame a key goes down, so a held key does not repeat. Fire is
        // checked last and wins over up and down.
        if (this.game.dirY == -1 && this.game.lastKeyVertical != -1)  action = 8;
        if (this.game.dirY == 1 && this.game.lastKeyVertical != 1)    action = 2;
        if (this.game.fire != 0 && this.game.lastKeyFire == 0) action = 5;

        handleCommand(painter.handleKeyAction(action, this.game.dirY));
    }

    public void handleCommand(int command) {
        switch (command)
        {
        case 0: //new game
            restorePreviousState();
            this.game.gameState = 3;
            this.game.level = 0;
            break;

        case 1: //continue
            restorePreviousState();
            // States of 50 and above are left as restored; lower states resume play at 4.
            if (this.game.gameState < 50) this.game.gameState = 4;
            break;

        case 6: //instructions
        case 7: //story
            restorePreviousState();
            // Restoring first puts the real game state back, so setState saves it instead of the
            // menu's 900.
            setState(command);
            break;

        case 8: //quit
            restorePreviousState();
            this.game.gameState = 99; //MENU_GOTO_MAINMENU
            break;

        case 9: //exit Java ME
            // The menu is left open; only the exit flag is raised.
            this.game.exitRequest = 1; //MENU_GOTO_EXITJAVA
            break;

        case 10: //front movement
            this.game.controlMode = this.painter.getSelectedIndex(); //Obtener opcion seleccionada
		if (this.game.controlMode == 0) //si es digitalpad, reinicializar pad
		{
                    this.game.canvas.resetPad(); //reset digitalpad to start
		}else{
                    // The pointer is reset only when the menu was opened from state 2.
                    if (this.savedState == 2)
                    {
                        this.game.canvas.setPointer(0, 0);
                    }
            }
            break;

        case 11: //Sound
            this.game.soundOption = this.painter.getSelectedIndex();
            break;

        case -2: //Back
            restorePreviousState();
            this.game.redraw = true;
            this.game.canvas.needsPaint = true;
            this.game.canvas.repaint();
            this.game.canvas.serviceRepaints();
            // Closing a menu over state 3 starts play; otherwise the previous menu is reopened
            // when the painter asks for it.
            if (this.game.gameState == 3) {
                this.game.gameState = 4; //Jugando
            } else if (painter.returnToPrevious) {
                this.setState(this.previousState);
            }
            break;

        case 12: //Creditos
            restorePreviousState();
            this.game.gameState = 75;
            this.game.creditsMode = true;
            break;
        }
    }

    public void loadInstructionStrings() { //cargar los strings de instrucciones
        // Needs at least 26 entries in texts[11]; entry 4 is shown as a blank line instead.
        painter.addItem(0x0111, game.texts[11][0]);

        int flags = 0;

        painter.addItem(flags, game.texts[11][1]);
        painter.wrapText(16, game.texts[11][2]);
        painter.wrapText(flags, game.texts[11][3]);
        painter.addItem(flags, "");
        painter.wrapText(16, game.texts[11][5]);
        painter.wrapText(flags, game.texts[11][6]);
        painter.addItem(flags, game.texts[11][7]);
        painter.wrapText(16, game.texts[11][8]);
        painter.wrapText(flags, game.texts[11][9]);
        painter.addItem(flags, game.texts[11][10]);
        painter.wrapText(16, game.texts[11][11]);
        painter.wrapText(flags, game.texts[11][12]);
        painter.addItem(flags, game.texts[11][13]);
        painter.wrapText(16, game.texts[11][14]);
        painter.wrapText(flags, game.texts[11][15]);
        painter.addItem(flags, game.texts[11][16]);
        painter.wrapText(16, game.texts[11][17]);
        painter.wrapText(flags, game.texts[11][18]);
        painter.addItem(flags, game.texts[11][19]);
        painter.wrapText(16, game.texts[11][20]);
        painter.wrapText(flags, game.texts[11][21]);
        painter.addItem(flags, game.texts[11][22]);
        painter.wrapText(16, game.texts[11][23]);
        painter.wrapText(flags, game.texts[11][24]);
        painter.addItem(flags, game.texts[11][25]);
    }

	public void loadStoryStrings() { //cargar los strings de introduccion para el juego
        // Needs at least 21 entries in texts[12].
        painter.addItem(0x0111, game.texts[12][0]);
        painter.addItem(0x0111, game.texts[12][1]);

        int flags = 0;
        painter.addItem(flags, game.texts[12][2]); //parrafo
		painter.wrapText(16, game.texts[12][3]);
		painter.wrapText(flags, game.texts[12][4]);
        painter.addItem(flags, game.texts[12][5]); //parrafo
		painter.wrapText(2, game.texts[12][6]);
		painter.wrapText(flags, game.texts[12][7]);
        painter.addItem(flags, game.texts[12][8]); //parrafo
		painter.wrapText(2, game.texts[12][9]);
		painter.wrapText(flags, game.texts[12][10]);
        painter.addItem(flags, game.texts[12][11]); //parrafo
		painter.wrapText(2, game.texts[12][12]);
		painter.wrapText(2, game.texts[12][13]);
		painter.wrapText(flags, game.texts[12][14]);
        painter.addItem(flags, game.texts[12][15]); //parrafo
		painter.wrapText(2, game.texts[12][16]);
		painter.wrapText(flags, game.texts[12][17]);
        painter.addItem(0x0011, game.texts[12][18]); //secondary objectives
		painter.wrapText(1, game.texts[12][19]);
		painter.wrapText(1, game.texts[12][20]);
    }

	public void loadDialogStrings() { //cargar los strings desde un texto
        int flags = 0;
		// Uses entries 0, 1, 3 and 5 of texts[28]; entries 2 and 4 are shown as blank lines.
		painter.wrapText(1, game.texts[28][0]);
        painter.wrapText(1, game.texts[28][1]);
        painter.addItem(flags, "");
		painter.wrapText(1, game.texts[28][3]);
        painter.addItem(flags, "");
		painter.wrapText(1, game.texts[28][5]);
    }

	//FUNCION PARA LEER STRINGS DESDE UN INPUTSTREAM EN VEZ DE LOS ARRAYS DE STRINGS
	//toma el arreglo de bytes del txt completo y ubiciendo los indices con la lectura
	//de marcadores, regresa una matriz de objetos String correctamente separadas en strings
	//iguales a las que se usan para leer los demas strings.
	String[][] parseStrings(byte[] ret){
		// A string runs from its first byte of 0x20 or above to the next control byte, '|' or '}'.
		// Outside braces each string becomes a row of one; '{'...'}' gathers its strings into one
		// row. "Hi\n{ab|cd}\n" gives {{"Hi"}, {"ab", "cd"}}.
		int bytePos = 0;
		int stringPos = 0;
		int foundString = 0;
		boolean blockIntro = false;
		int blockMarker = 0;
		boolean skipNewline = true;
		// A single string takes [start, length] and a block takes [-count, start, length, ...].
		// The sign tells them apart since starts are never negative. The example above fills [0,
		// 2, -2, 4, 2, 7, 2]. Values are shorts, so ret must stay under 32768 bytes, within 1024
		// slots.
		short[] begindataPos = new short[1024]; //arreglo para marcar la posicion inicial(short-cast) de cada dato y su tamaño
		for (int i=0;i<ret.length;i++){
			if (foundString != 0){
				if (ret[i] == '}'){ blockIntro = false; foundString = 1; }
				if ((ret[i] < 0x20 && ret[i] >= 0x00) || ret[i] == '|' || ret[i] == '}'){
					foundString = 0;
					// Length runs from the recorded start up to the terminating byte, which is not
					// included.
					begindataPos[bytePos+1] = (short)(i - begindataPos[bytePos]); //calcular tamaño
					bytePos += 2;
				}
			}
			else switch (ret[i]){
				case '}':
					blockIntro = false;
					break;
				case '{':
					// The marker slot starts at 0 and drops by one per string in the block, ending
					// as minus the block's count.
					blockMarker = bytePos; //guardar la posicion del byte correspondiente al marcador del bloque
					begindataPos[bytePos++] = 0;
					foundString = 0;
					blockIntro = true; //indica que anadiremos datos a un marcador
					stringPos++; //string count
					break;
				case '\n':
					if (blockIntro == false) break; //fuera de un bloque se ignora
					// Only the first '\n' reaching here after a string is dropped; each further
					// one adds a one-byte string holding the newline. With CRLF text the '\r' ends
					// the string and its '\n' is dropped, so a blank line adds one entry. With LF
					// text the blank line's '\n' is the dropped one.
					if (skipNewline){ skipNewline = false; break; } //ignorar el primer salto de linea tras un string
					begindataPos[bytePos++] = (short)i; //posicion de inicio
					begindataPos[bytePos++] = 1; //tamaño
					//si no estoy dentro de un par de {} cuento esto como un string solo
					if (blockIntro == false){ stringPos += 1; }else{
						begindataPos[blockMarker] -= 1; //reducir la posicion inicial para decir que es un indice de datos raiz
					}
					break;

				default:
					// Control bytes between strings are skipped.
					if (ret[i] >= 0x20){
						foundString = 1;
						begindataPos[bytePos] = (short)i; //posicion inicial
						//si no estoy dentro de un par de {} cuento esto como un string solo
						if (blockIntro == false){ stringPos += 1; }else{
							begindataPos[blockMarker] -= 1; //reducir la posicion inicial para decir que es un indice de datos raiz
						}
						skipNewline = true;
						break;
					}
			}
		}
		//ahora hay que crear el array de String en base a marcadores
		//stringPos es el numero de strings
		String[][] retStrings = new String[stringPos][];
		int l = 0;
		for (int i=0;i<stringPos;i++){
			short beginPos = begindataPos[l];
			int dataSize = 1; //leer solamente uno
			// A negative marker is followed by that many [start, length] pairs.
			if (beginPos < 0){
				beginPos *= -1; //hacer positivo
				dataSize = beginPos;
				l++; //leer el tamaño siguiente a la marca
			}
			retStrings[i] = new String[dataSize]; //crear array de tamaño correspondiente
			//para cada string leemos su informacion de tamaño y recortamos los datos en base a ellos
			//y creamos el string correspondiente a su posicion en la matriz.
			for (int j=0;j<dataSize;j++){
				// Arguments are evaluated left to right, so the first l++ reads the start and the
				// second the length. Bytes are decoded with the platform default encoding.
				retStrings[i][j] = new String(ret,begindataPos[l++],begindataPos[l++]);
			}
		}
		return retStrings;
	}
	//Preferencias principales de soporte de ninjaGame
	/**
     * Load prefs.
     */
    public void loadPrefs() {
        try {
            RecordStore rs = RecordStore.openRecordStore("NinjaRun_Prefs", true);
            // First run stores the defaults; later runs read record 1, the first id the record
            // store assigns.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(prefsData, 0, prefsData.length);
            } else {
                 prefsData = rs.getRecord(1);
            }
            rs.closeRecordStore();
        }catch (Exception e){}
    	game.controlMode = prefsData[0];
    	game.soundOption = prefsData[1];
    	game.level = prefsData[2];
    	// A stored level outside 0..levelCount-1 restarts at 0.
    	if (game.level < 0 || game.level >= game.levelCount){
    		game.level = 0;
    	}
    }
    /**
     * Save prefs.
     */
    public void savePrefs() {
    	// Values are cut to a byte: level 130 is stored as -126, and loadPrefs then resets it to
    	// 0.
    	prefsData[0] = (byte)game.controlMode;
    	prefsData[1] = (byte)game.soundOption;
    	prefsData[2] = (byte)game.level;
        try {
            RecordStore rs = RecordStore.openRecordStore("NinjaRun_Prefs", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(prefsData, 0, prefsData.length);
            } else {
            	// Overwrites record 1, the one written on first run.
            	rs.setRecord(1, prefsData, 0, prefsData.length);
            }
            rs.closeRecordStore();
        }catch (Exception e){}
    }
}
