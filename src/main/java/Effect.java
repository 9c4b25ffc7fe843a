import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A battle effect, picked by its unit's slot. Slots 0 and 1 fly a frame set of imageBank from the
 * unit along its facing until they leave the screen; slot -1, a unit killed, plays the
 * explosion frames once where the unit stands. Every caller passes type 0, and the unit, not x
 * and y, gives the start.
 */
public class Effect {

    /**
     * Set 0 holds four blocks of frames (the originals, then turned 270, 180 and 90 degrees), set
     * 1 one block.
     */
    public static Image[][] imageBank = new Image[2][];
    /**
     * The frame width of each set.
     */
    public static int[] frameWidths = {16, 16};
    /**
     * The frame height of each set.
     */
    public static int[] frameHeights = {16, 16};

    public boolean finished;
    private Image[] frames;
    private int firstFrame;
    private int frameCount;
    private int frame;
    private int x;
    private int y;
    private int stepX;
    private int stepY;

    public Effect(byte type, Unit unit, Game game, int x, int y) {
        this.x = unit.screenX;
        this.y = unit.screenY;
        if (unit.slot < 0) {
            frames = game.blastFrames;
            frameCount = frames.length;
            return;
        }
        frames = imageBank[unit.slot];
        frameCount = frames.length;
        // Anchors 1 down, 2 left, 3 up, 4 right; set 0 takes the block turned that way.
        if (unit.slot == 0) {
            frameCount /= 4;
            firstFrame = (4 - unit.facing) * frameCount;
        }
        switch (unit.facing) {
            case 1:
                stepY = 10;
                break;
            case 2:
                stepX = -10;
                break;
            case 3:
                stepY = -10;
                break;
            default:
                stepX = 10;
                break;
        }
    }

    public void update() {
        x += stepX;
        y += stepY;
        int next = frame + 1;
        if (next >= frameCount) {
            next = 0;
            finished = stepX == 0 && stepY == 0;
        }
        frame = next;
        if (x < -frameWidths[0] || y < -frameHeights[0] || x > MenuCanvas.screenWidth || y > MenuCanvas.screenHeight) {
            finished = true;
        }
    }

    public void render(Graphics graphics, int offsetX, int offsetY) {
        Game.drawImageIfPresent(graphics, frames[firstFrame + frame], x + offsetX, y + offsetY);
    }
}
