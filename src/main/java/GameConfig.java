/*
 * Shared static state: the small bold system font, screen size set by the menu canvas, and player
 * and cheat flags.
 */
import javax.microedition.lcdui.Font;

final public class GameConfig {

    final public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static int screenHeight;
    public static int screenWidth;

    public static boolean cheatUsed = false;

    public static boolean isMale = true;

    public static boolean cheatEnabled = true;
}
