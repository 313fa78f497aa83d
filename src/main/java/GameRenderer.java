/*
 * Draws the game and menu graphics from PNG sprite strips, which are loaded into static arrays
 * when an instance is built. loadImages slices each strip through loadFrames and mirrors the
 * single background tile through expandImages, producing the four variants that drawPanel uses.
 * Text paging keeps state: startText stores the string and resets textIndex, and each
 * paintTextPage call then draws one page and moves textIndex forward. handFrame is advanced by
 * paintHandCursor and read by paintScoreBar. Layout reads GameConfig.screenWidth and screenHeight,
 * so those must be set before any paint call.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class GameRenderer {

    static private Logger logger = Logger.getInstance();

    /**
     * Set by getInstance. The constructor is also public, and any new instance reloads the static
     * image arrays below.
     */
    public static GameRenderer instance;

    /**
     * Holds 25 tile faces of 8x12 each, indexed by drawIcon with a 0-based piece number.
     */
    private static Image[] pieceImages;
    private static Image[] timeBarImages;
    private static Image[] iconBackgrounds;
    private static Image[] handImages;
    private static Image[] statusIcons;
    private static Image[] backgroundImages;
    private static Image topBar;
    private static Image bombImage;

    private static Image levelOneIcon, levelTwoIcon;

    private int textIndex;
    private String text;

    /**
     * Shared blink counter, written only by paintHandCursor and read by paintScoreBar.
     */
    private int handFrame;  //帧

    /**
     * Always 25, the allocated length, even when /tp.png fails to load, because loadFrames sizes
     * the array before loading.
     */
    public final int getPieceCount() {
        return pieceImages.length;
    }

    public static final GameRenderer getInstance() {
        if (instance == null) {
            instance = new GameRenderer();
        }
        return instance;
    }

    public GameRenderer() {
        loadImages();
    }

    private final void loadImages() {
        levelOneIcon = loadImage("/l1");
        levelTwoIcon = loadImage("/l2");
        bombImage = loadImage("/bomb");
        topBar = loadImage("/tb");

        // The arguments are frame width, frame height and frame count, so /tp yields 25 pieces of
        // 8x12.
        pieceImages = loadFrames("/tp", 8, 12, 25);
        timeBarImages = loadFrames("/time", 4, 7, 3);
        iconBackgrounds = loadFrames("/icobg", 12, 16, 3);
        handImages = loadFrames("/hand", 15, 14, 2); //加载frame
        statusIcons = loadFrames("/ts", 10, 10, 7);
        backgroundImages = loadFrames("/bgpic", 24, 16, 1);
        // Grows the single 24x16 background tile to four entries: original, horizontal flip,
        // vertical flip and 180-degree rotation.
        backgroundImages = expandImages(backgroundImages, 0, 24, 16);
        handFrame = 0;
        textIndex = 0;
    }

    /**
     * Returns a new array of images.length + 3, whose three extras are transforms of images[pos].
     * On any exception it logs and returns the input array unchanged, so callers can't count on
     * the extra entries.
     */
    public final Image[] expandImages(Image[] images, int pos, int w, int h) {
        try {
            int imageCount = images.length;
            Image[] expanded = new Image[imageCount + 3];
            for (int i = 0; i < imageCount; ++i) {
                expanded[i] = images[i];
            }
            for (int j = imageCount; j < imageCount + 3; j++) {
                // Each target starts as a blank w x h image with ARGB 0 before the transformed
                // copy is drawn into it.
                expanded[j] = DirectUtils.createImage(w, h, 0);
            }

            // 追加三张由指定帧变换得到的图片：水平翻转、垂直翻转、旋转180度
            drawTransformed(expanded[pos], expanded[imageCount], DirectGraphics.FLIP_HORIZONTAL);
            drawTransformed(expanded[pos], expanded[imageCount + 1], DirectGraphics.FLIP_VERTICAL);
            drawTransformed(expanded[pos], expanded[imageCount + 2], DirectGraphics.ROTATE_180);
            return expanded;
        } catch (Exception e) {
            logger.warn("crt4Image error + " + e.toString());
            return images;
        }
    }

    /**
     * Draws source into target at the origin with the given DirectGraphics manipulation.
     */
    private final void drawTransformed(Image source, Image target, int manipulation) throws Exception {
        DirectGraphics g = DirectUtils.getDirectGraphics(target.getGraphics());
        g.drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT, manipulation);
    }

    final public void paintStartScreen(final Graphics graphics) {
        paintBackground(graphics);

        // Width equals the screen, so both pieces sit at the edges, and the selected row is passed
        // y = screenHeight and drawn 16 above it; on 128x128 the right piece lands at x 103 and
        // the lower row at y 112.
        drawPanels(graphics, 0, GameConfig.screenWidth, GameConfig.screenHeight);//绘制背景

        graphics.drawImage(levelOneIcon, 10, 30,
                Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(levelOneIcon, 40, 16,
                Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(levelTwoIcon, 76, 16,
                Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(bombImage, 33, 35,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * leftX centers a strip of the given width, e.g. screen 128 and width 108 gives leftX 10 and
     * rightX 128-10-1-24 = 93; the selected variant uses frames 2 and 3 and is drawn 16 pixels
     * higher.
     */
    private final void drawPanel(Graphics graphics, int y, int width, boolean selected) {
        final int leftX = (GameConfig.screenWidth - width) / 2;
        final int rightX = GameConfig.screenWidth - leftX - 1 - 24;
        int frameIndex = 0;
        if (selected) {
            frameIndex = 2;//frames.length == 4
        }
        graphics.drawImage(backgroundImages[0 + frameIndex], leftX, y - 16 * frameIndex / 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(backgroundImages[1 + frameIndex], rightX, y - 16 * frameIndex / 2, Graphics.TOP | Graphics.LEFT);
    }

    private final void drawPanels(final Graphics graphics, final int y, final int width, final int gap) {
        drawPanel(graphics, y, width, false);
        drawPanel(graphics, y + gap, width, true);
    }

    final public void paintBackground(final Graphics graphics) {
        graphics.setColor(0x289ff3);//r 40 g 159  b 243
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Draws the panel frame and resets paging. It must run before paintTextPage, which reads text.
     */
    final public void startText(final String text, final Graphics graphics) {
        drawPanels(graphics, 20, 108, 92);
        textIndex = 0;
        this.text = text;
    }

    final public boolean paintTextPage(final Graphics graphics) {
        // Stops once textIndex has passed the final character, which is where drawTextLines leaves
        // it after consuming the whole text.
        if (text.length() == textIndex) {
            return false;
        }
        return drawTextLines(text, graphics);
    }

    final public void setColorWithAlpha(final Graphics graphics, final int color, final int alpha) {
        final DirectGraphics g = DirectUtils.getDirectGraphics(graphics);
        // Alpha goes in the top byte, so color must fit in 24 bits; alpha 0xee with 0x289ff3 gives
        // 0xee289ff3.
        final int alphaColor = (alpha << 24 | color);
        g.setARGBColor(alphaColor);
    }

    /**
     * Draws at most six lines of one page into a rounded box. Returns true when the sixth line
     * fills the page, or false when the text runs out first. ASCII characters count as 8 wide and
     * others as 20; a line ends after ':', at '/', at the last character, or once the width
     * reaches 150, so eight wide characters make 160 and end a line.
     */
    final private boolean drawTextLines(String text, final Graphics g) {
        setColorWithAlpha(g, 0x289ff3, 0xee);

        g.fillRoundRect(11, 22, 104, 88, 8, 8);

        g.setColor(0xffffff);
        int w = 0;
        int h = 0;
        int lineHeight = GameConfig.font.getHeight() + 1;
        String str = "";
        for (int i = textIndex; i < text.length(); i++) {
            // Saved on every character so the next page resumes after the character that closed
            // this one.
            textIndex = i + 1;
            char c = text.charAt(i);
            if (c != '/') {
                str = str + c;
                if (c > 0x7f) { //非ASCII字符（汉字）较宽
                    w += 20;
                } else {
                    w += 8;
                }
            }
            // The ':' stays on its line, while '/' only breaks the line and is never drawn.
            if (c == ':' || c == '/' || w >= 150 || i == text.length() - 1) {
                h++;
                w = 0;
                // h is incremented before drawing, so line h sits at 16 + lineHeight*h and the
                // first line is one line below y 16.
                g.drawString(str, 16, 16 + lineHeight * h, 0);
                str = "";
                // At the sixth line it returns with textIndex already past that line, so the next
                // call continues from there.
                if (h > 5) {
                    return true;
                }
            }
        }
        return false;
    }

    final public void paintMenuPanel(Graphics graphics) {
        paintBackground(graphics);
        drawPanels(graphics, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        drawPanel(graphics, 16, GameConfig.screenHeight, true);
        drawPanel(graphics, 17, GameConfig.screenHeight, false);
        graphics.drawImage(bombImage, 33, 35, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Counters are drawn beside icons 3, 0, 1 and 2 in 24-pixel steps. The player icon is 6 after
     * a cheat; otherwise it is 5 when isMale and 4 when not.
     */
    final public void paintScoreBar(short shuffles, short bombs, short hammers, short rocks, int pairsLeft, Graphics graphics) {
        graphics.setColor(0xffff);
        graphics.drawImage(statusIcons[3], 2, 3, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(shuffles + "", 16, 3, 0);
        graphics.drawImage(statusIcons[0], 26, 3, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(bombs + "", 40, 3, 0);
        graphics.drawImage(statusIcons[1], 50, 3, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(hammers + "", 64, 3, 0);
        graphics.drawImage(statusIcons[2], 74, 3, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(rocks + "", 88, 3, 0);

        int index = 4;
        if (GameConfig.cheatUsed) {
            index = 6;
        } else if (GameConfig.isMale) {
            index = 5;
        }
        int advance = 0;
        // Keeps the player icon in step with paintHandCursor's blink cycle by shifting it one pixel
        // late in the cycle.
        if (handFrame > 9) { //10帧 之后 加宽
            advance = 1;
        }
        graphics.drawImage(statusIcons[index], 98 + advance, 3, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(pairsLeft + "", 113, 3, 0);
    }

    /**
     * Appends .png and returns null, after logging, when the resource can't be read.
     */
    final public Image loadImage(String imageName) {
        Image image = null;
        try {
            image = Image.createImage(imageName + ".png");
        } catch (IOException e) {
            logger.warn(imageName + " not found!");
        }
        return image;
    }

    final public void paintHandCursor(final int x, final int y, final Graphics g) {
        // The clip is left at the 15x14 cursor box, so later drawing on this Graphics has to reset
        // it.
        g.setClip(x, y, 15, 14);
        // For handFrame 0 to 10 it shows frame 1 and counts up; at 11 it shows frame 0 and resets,
        // giving a 12-call cycle.
        if (handFrame > 10) {
            g.drawImage(handImages[0], x, y, Graphics.TOP | Graphics.LEFT);
            handFrame = 0;
        } else {
            g.drawImage(handImages[1], x, y, Graphics.TOP | Graphics.LEFT);
            handFrame++;
        }

    }

    final public void paintTimeBar(final int timeLeft, final Graphics g) {
        // The clip covers a 126x9 strip 13 pixels above the bottom edge and is still set after the
        // method returns.
        g.setClip(1, GameConfig.screenHeight - 13, 126, 9);
        g.drawImage(topBar, 1, GameConfig.screenHeight - 13, Graphics.TOP | Graphics.LEFT);
        drawTimeTicks(timeLeft, 11, GameConfig.screenHeight - 11, g);
    }

    /**
     * Draws one 4x7 segment per tick from x+1 to x+ticks, each one pixel right of the last, capped
     * at 100 ticks. The frame depends on the total, not on i: 16 ticks (even and at most 20) use
     * frame 1, 15 or 30 use frame 2, and 41 or more use frame 0.
     */
    final private void drawTimeTicks(final int ticks, int x, int y, final Graphics graphics) {
        int frameIndex = 0;
        int timeTicks = ticks;
        if (timeTicks > 100) {
            timeTicks = 100;
        }
        for (int i = 1; i <= timeTicks; ++i) {
            if (timeTicks <= 20 && timeTicks % 2 == 0) {
                frameIndex = 1;
            } else if (timeTicks <= 40) {
                frameIndex = 2;
            } else {
                frameIndex = 0;
            }
            graphics.drawImage(timeBarImages[frameIndex], x + i, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * num is 1-based; 0 draws nothing. A marked tile -t draws the same piece as t, t - 1, on
     * background frame 2.
     */
    final public void drawIcon(int num, int x, int y, final boolean selected,
                               final Graphics graphics) {
        // Example: num 3 draws piece 2, while num -3 becomes -4 and then -(-4)-2 = 2, the same
        // piece on frame 2.
        num = num - 1;
        if (num == -1) {
            return;
        }
        int frameIndex = 1;
        if (num < 0) {
            frameIndex = 2;
            num = -num - 2;
        } else if (selected) {
            frameIndex = 0;
        }

        // Out-of-range pieces are caught and logged rather than thrown; num 26, for example,
        // indexes past the 25 pieces.
        try {
            graphics.drawImage(iconBackgrounds[frameIndex], x, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(pieceImages[num], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            logger.warn("Draw ico out of bound");
        }
    }

    /**
     * Slices a horizontal strip into totalFrames images of frameWidth x frameHeight. If the file
     * fails to load, every entry stays null.
     */
    final public Image[] loadFrames(final String imageName,
                                    final int frameWidth,
                                    final int frameHeight,
                                    final int totalFrames) {
        final String fileName = imageName + ".png";
        Image[] frames = new Image[totalFrames];
        int frame;
        try {
            Image strip = Image.createImage(fileName);

            // Frame n shifts the strip left by frameWidth*n so its slice lands at the origin;
            // frame 3 of an 8-wide strip is drawn from x -24.
            for (frame = 0; frame < totalFrames; frame++) {
                final Image image = DirectUtils.createImage(frameWidth, frameHeight, 0);
                frames[frame] = image;
                final Graphics canvas = image.getGraphics();
                canvas.drawImage(strip, -(frameWidth * frame), 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (IOException e) {
            logger.warn("[" + fileName + "]load error ");
        }
        return frames;
    }

    /**
     * Returns num+1, but once num reaches max it wraps to 1.
     */
    final public int nextWrapped(int num, int max) {
        if (num >= max) {
            return 1;
        } else {
            return ++num;
        }
    }

    /**
     * Returns num-1 but never goes below min: (5,1) gives 4, while (1,1) and (0,1) both give 1.
     */
    final public int previousFloored(int num, int min) {
        if (num <= min) {
            return min;
        } else {
            return --num;
        }
    }

    /**
     * Levels run from 1 to 99: 98 gives 99, and 99 gives 1.
     */
    final public int nextLevel(int num) {
        return nextWrapped(num, 99);
    }
}
