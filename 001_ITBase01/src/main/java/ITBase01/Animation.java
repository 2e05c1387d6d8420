/*
 * Steps a sprite's frame index once per call to advance. A delay counter runs down between frames,
 * and an end mode in the low bits of flags decides what happens when the index leaves either end
 * of the range. init unpacks one flags word into direction, a paused start, animState and layer.
 * reposition re-runs init at the current position. GameCanvas.drawSprites draws frameBase +
 * frameIndex + extraOffset, and only for animations whose animState is 0.
 */
package ITBase01;

public class Animation {

    int posX;
    int posY;
    int frameBase;
    int frameCount;
    int frameIndex;
    int frameDelay;
    int delayCounter;
    int flags;
    int step;
    /**
     * -1 lets advance run without limit. 0 freezes the animation on its current frame, and end
     * modes 2 and 3 use that to stop.
     */
    int repeatsLeft;
    int animState;
    int layer;
    /**
     * Read only by end modes 4 and 7. init does not set it, so it keeps whatever value it held
     * before.
     */
    int cycleCount;
    int extraOffset;

    public Animation() {
        this.extraOffset = 0;
    }

    /**
     * Returns true when the animation is finished: it has no frames, mode 0 has run past an end,
     * or mode 4 has run out of cycles. In mode 5 the index bounces: with frameCount 3 and step 1,
     * index 3 becomes 1 and step becomes -1.
     */
    public boolean advance() {
        if (this.frameCount == 0) {
            return true;
        }
        if (this.delayCounter > 0) {
            this.delayCounter--;
            return false;
        }
        if (this.repeatsLeft >= 0) {
            if (this.repeatsLeft == 0) {
                return false;
            }
            this.repeatsLeft--;
        }
        // The counter is refilled before the index moves, so each new frame stays for frameDelay
        // further calls.
        this.delayCounter = this.frameDelay;
        this.frameIndex += this.step;
        if (this.frameIndex < 0 || this.frameIndex >= this.frameCount) {
            switch (this.flags & 7) {
                case 0:
                    return true;
                case 1:
                    if (this.frameIndex < 0) {
                        this.frameIndex = this.frameCount - 1;
                        break;
                    } else {
                        this.frameIndex = 0;
                        break;
                    }
                case 2:
                    this.frameIndex -= this.step;
                    this.repeatsLeft = 0;
                    break;
                case 3:
                    this.frameIndex = 0;
                    this.repeatsLeft = 0;
                    break;
                case 4:
                    this.cycleCount--;
                    if (this.cycleCount < 1) {
                        return true;
                    }
                    if (this.frameIndex < 0) {
                        this.frameIndex = this.frameCount - 1;
                        break;
                    } else {
                        this.frameIndex = 0;
                        break;
                    }
                case 5:
                    this.frameIndex -= this.step * 2;
                    this.step *= -1;
                    break;
                case 7:
                    this.cycleCount--;
                    if (this.cycleCount < 1) {
                        this.frameIndex -= this.step;
                        this.repeatsLeft = 0;
                        break;
                    } else if (this.frameIndex < 0) {
                        this.frameIndex = this.frameCount - 1;
                        break;
                    } else {
                        this.frameIndex = 0;
                        break;
                    }
            }
        }
        return false;
    }

    // flags: bits 0-2 end mode, bit 4 reverse, bit 5 paused, bits 8-11 state, bits 12-17 layer
    public void init(int posX, int posY, int frameBase, int frameCount, int frameDelay, int flags) {
        // For example, flags 0x1211 gives end mode 1, reverse, animState 2 and layer 1, starting
        // on the last frame with step -1. delayCounter starts full, so the first frame also holds
        // for frameDelay calls.
        this.posX = posX;
        this.posY = posY;
        this.frameBase = frameBase;
        this.frameCount = frameCount;
        this.frameIndex = 0;
        this.frameDelay = frameDelay;
        this.delayCounter = frameDelay;
        this.flags = flags;
        this.repeatsLeft = (flags & 32) == 0 ? -1 : 0;
        this.animState = (flags >> 8) & 15;
        this.layer = (flags >> 12) & 63;
        if ((flags & 16) == 0) {
            this.step = 1;
            return;
        }
        this.step = -1;
        this.frameIndex = frameCount - 1;
    }

    /**
     * posX and posY are kept. Like init, this leaves extraOffset and cycleCount untouched.
     */
    public void reposition(int frameBase, int frameCount, int frameDelay, int flags) {
        init(this.posX, this.posY, frameBase, frameCount, frameDelay, flags);
    }
}
