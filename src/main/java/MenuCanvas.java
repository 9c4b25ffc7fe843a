import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Base of the game canvas: full screen, with the screen size, the menu font, the colour key and
 * the layout offsets the screens add to their 176-pixel-wide layouts (all 0 on such a screen).
 */
public abstract class MenuCanvas extends Canvas {

    public static int screenWidth = 176;
    public static int screenHeight = 220;
    public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * ARGB colour that splitImageFrames makes transparent.
     */
    public static int transparentColor = 0xffff00ff;
    public static int topOffset, textOffsetX, textOffsetY, padding, iconOffsetX, iconOffsetY,
            mapOffsetY, leftOffset, labelOffsetX;
    /**
     * Message boxes are this much narrower than the screen.
     */
    public static int messageMargin = 36;

    public MenuCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * The device's left soft key (-6) becomes -7, the game's menu, cancel and resume key, and its
     * right soft key (-7) becomes -6, the game's purchase and battle command key, as the help and
     * pause texts name them. Arrows -1 to -4, select -5 and digits pass unchanged.
     */
    public static int mapKey(int keyCode) {
        return keyCode == -6 ? -7 : (keyCode == -7 ? -6 : keyCode);
    }
}
