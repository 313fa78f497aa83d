/*
 * A menu canvas that shows one menu item at a time, changed with up and down, plus scrollable help
 * and about text. showScreen picks the item array or help text and sets mode. keyPressed and
 * activateItem then change the selection, the labels in place and the shared GameConfig flags.
 * paint redraws the start screen through GameRenderer, then the current item or text. A Timer
 * started by startAnimation flips animationOffset every 200 ms, and Main stops it through
 * stopAnimation before dropping the canvas; choosing start passes levelNumber and difficulty to
 * Main.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

final public class GameScreen2 extends FullCanvas {
    private GameRenderer renderer;
    final private Main midlet;

    private String[] menuItems;
    private String helpText;
    /**
     * In mode 0, paint draws menuItems; in modes 2, 3 and 4 it draws helpText. showScreen cases 1
     * and 4 swap the items without changing mode.
     */
    private short mode;
    private short selectedIndex;
    private int canvasWidth, canvasHeight;
    /**
     * Cycles from 0 to 4 through activateItem; 4 is named by the final else branch of
     * difficultyName.
     */
    private int difficulty;

    private int levelNumber;

    private int lineHeight;

    /**
     * Number of pixels the help text is shifted up, changed by lineHeight on each key press.
     */
    private int scrollOffset;

    public GameScreen2(final Main midlet) {
        Logger.getInstance();
        renderer = GameRenderer.getInstance();
        this.midlet = midlet;
        resetState();
    }

    /**
     * Also copies the canvas size into GameConfig, which GameRenderer's layout reads, so it must
     * run before the first paint.
     */
    private final void resetState() {
        difficulty = 0;
        levelNumber = 1;
        animationOffset = 1;
        mode = 0;
        selectedIndex = 0;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        GameConfig.screenHeight = canvasHeight;
        GameConfig.screenWidth = canvasWidth;
        lineHeight = GameConfig.font.getHeight() + 1;
        scrollOffset = 0;
    }

    private Timer animationTimer;
    private int animationOffset;

    public final void startAnimation() {

        // Cancelling the old timer first means only one task toggles animationOffset at a time.
        if (animationTimer != null) {
            animationTimer.cancel();
        }
        animationTimer = new Timer();

        final TimerTask animationTask = new TimerTask() {
            public final void run() {
                if (animationOffset == 1) {
                    animationOffset = -1;
                } else {
                    animationOffset = 1;
                }
                repaint();
            }
        };
        // Fires at once and then every 200 ms, moving the arrows between y+1 and y-1.
        animationTimer.schedule(animationTask, 0, 200);
    }

    public final void keyPressed(final int keyCode) {
        switch (keyCode) {
            case KEY_SOFTKEY1:
            case KEY_NUM5:
                activateItem();
                break;
            case KEY_DOWN_ARROW:
            case KEY_NUM8:
                if (mode == 0) {
                    // Selection wraps: down on the last item goes to 0, and up on 0 goes to the
                    // last item.
                    selectedIndex = selectedIndex == menuItems.length - 1 ? (short) 0 : (short) (selectedIndex + 1);
                } else {
                    // Scrolling stops once the offset reaches (length/17)*lineHeight; a
                    // 170-character text with lineHeight 14 stops at 140.
                    scrollOffset = (scrollOffset >= (helpText.length() / 17) * lineHeight) ? scrollOffset : scrollOffset + lineHeight;
                }
                break;
            case KEY_UP_ARROW:
            case KEY_NUM2:
                if (mode == 0) {
                    selectedIndex = selectedIndex == 0 ? (short) (menuItems.length - 1) : (short) (selectedIndex - 1);
                } else {
                    scrollOffset = (scrollOffset <= 0) ? 0 : scrollOffset - lineHeight;
                }
                break;
            // Right raises the level and left lowers it, flooring at 1 and wrapping above 99.
            case KEY_RIGHT_ARROW: {
                final String item = menuItems[selectedIndex];
                if (item.indexOf("第") > -1) {
                    levelNumber = renderer.nextLevel(levelNumber);
                    menuItems[selectedIndex] = "第[" + levelNumber + "]关";
                }
            }
            break;
            case KEY_LEFT_ARROW: {
                final String item = menuItems[selectedIndex];
                if (item.indexOf("第") > -1) {
                    levelNumber = renderer.previousFloored(levelNumber, 1);
                    menuItems[selectedIndex] = "第[" + levelNumber + "]关";
                }
            }
            break;
            // The right softkey always returns to the main item list.
            case KEY_SOFTKEY2:
                showScreen((short) 0);
                break;
        }
    }

    public final void stopAnimation() {
        // Assumes startAnimation has run, since animationTimer is null until then.
        animationTimer.cancel();
    }

    final private String difficultyName() {
        if (difficulty == 0) {
            return "普通";
        } else if (difficulty == 1) {
            return "一般";
        } else if (difficulty == 2) {
            return "难";
        } else if (difficulty == 3) {
            return "超难";
        } else {
            return "不可能";
        }
    }

    /**
     * Matches the label currently shown, so toggled labels must keep exactly these strings for the
     * next press to be recognised.
     */
    final private void activateItem() {
        final String item = menuItems[selectedIndex];
        if (item.equals("继续游戏")) {
            stopAnimation();
        } else if (item.equals("级别")) {
            showScreen((short) 4);
        } else if (item.equals("开始游戏")) {
            midlet.startGame(levelNumber, difficulty);
        } else if (item.equals("选项")) {
            showScreen((short) 1);
        } else if (item.equals("帮助")) {
            showScreen((short) 2);
        } else if (item.equals("关于")) {
            showScreen((short) 3);
        } else if (item.equals("排行版")) {
            showScreen((short) 4);
        } else if (item.equals("退出")) {
            stopAnimation();
            midlet.exitApp();
        } else if (item.equals("声音 开")) {
            menuItems[selectedIndex] = "声音 关";
        } else if (item.equals("声音 关")) {
            menuItems[selectedIndex] = "声音 开";
        } else if (item.equals("振动 开")) {
            menuItems[selectedIndex] = "振动 关";
        } else if (item.equals("振动 关")) {
            menuItems[selectedIndex] = "振动 开";
        } else if (item.equals("我是男生♂")) {
            // The sex label names the sex this press sets, then flips to offer the other one.
            GameConfig.isMale = true;
            menuItems[selectedIndex] = "我是女生♀";
        } else if (item.equals("我是女生♀")) {
            GameConfig.isMale = false;
            menuItems[selectedIndex] = "我是男生♂";
        } else if (item.equals("返回")) {
            showScreen((short) 0);
        } else if (item.indexOf("第") > -1) {
            levelNumber = renderer.nextLevel(levelNumber);
            menuItems[selectedIndex] = "第[" + levelNumber + "]关";
        } else if (item.indexOf("难度") > -1) {
            // Goes 0, 1, 2, 3, 4 and back to 0.
            if (difficulty > 3) {
                difficulty = 0;
            } else {
                ++difficulty;
            }
            menuItems[selectedIndex] = "难度 " + difficultyName();
        } else if (item.equals("作弊 开")) {
            // Like the sex item, the label shows the state it will switch to, so "作弊 开" turns
            // the cheat on.
            GameConfig.cheatEnabled = true;
            menuItems[selectedIndex] = "作弊 关";
        } else if (item.equals("作弊 关")) {
            GameConfig.cheatEnabled = false;
            menuItems[selectedIndex] = "作弊 开";
        }
    }

    final public void showScreen(short mode) {
        selectedIndex = 0;
        switch (mode) {
            case 0:
                menuItems = new String[]{"开始游戏", "级别", "选项", "帮助", "关于", "退出"};
                this.mode = 0;
                break;
            case 1:
                // Labels show the opposite of the current state, so pressing selects what is
                // shown; a male player sees 女生♀.
                menuItems = new String[]{"我是" + pick(!GameConfig.isMale, "男生♂", "女生♀"),

                        "作弊 "
                                + (onOffText(!GameConfig.cheatEnabled)),
                        "返回"};
                break;
            case 2:
                helpText = "游戏控制：/方向键或[2][4][6][8]控制方向，确定[5]或左软键，取消右软键，游戏中其它键为继续，游戏过程中右软键确认返回主菜单。在菜单的操作中，左软键确定，右软键返回，#为快速定位（作弊键噢）。/信箱:someone@mail.example";
                this.mode = 2;
                scrollOffset = 0;
                break;
            case 3:
                helpText = "//个人制作小游戏，原本做给自己玩的，现在与大家分享，游戏难度比较高，不限关数，在128X128测试过，或目前还未正试做完。/Version 0.7（不完全版）";
                this.mode = 3;
                scrollOffset = 0;
                break;
            case 4:
                // Rebuilds the level and difficulty labels from the current values, since earlier
                // edits only changed the old array.
                menuItems = new String[]{"第[" + levelNumber + "]关", "难度 " + difficultyName(), "返回"};
                break;
            case 5:
                // Sets mode 4 so paint draws this text, then falls into default, which only
                // breaks.
                helpText = "//         还未开通。";
                this.mode = 4;
                scrollOffset = 0;
            default:
                break;
        }
    }

    private final String pick(boolean condition, String yes, String no) {
        if (condition) {
            return yes;
        }
        return no;
    }

    private final String onOffText(boolean on) {
        if (on) {
            return "开";
        }
        return "关";
    }

    public final void paint(final Graphics graphics) {
        // The whole start screen is repainted first on every call.
        renderer.paintStartScreen(graphics);
        switch (mode) {
            case 0:
            case 1:
                final int width = canvasWidth, height = canvasHeight;
                // The item sits at 11/15 of the height, for example y 93 on a 128-pixel screen.
                final int y = height * 11 / 15;
                graphics.setFont(GameConfig.font);
                graphics.setColor(0);//black
                // The arrows sit 8 pixels per character either side of the centre, for example 32
                // pixels for a four-character label.
                graphics.drawString(">", width / 2 - menuItems[selectedIndex].length() * 8, y + animationOffset,
                        Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("<", width / 2 + menuItems[selectedIndex].length() * 8, y + animationOffset,
                        Graphics.TOP | Graphics.HCENTER);

                graphics.drawString(menuItems[selectedIndex], width / 2, y,
                        Graphics.TOP | Graphics.HCENTER);

                // A cyan copy one pixel right and down over the black one gives the label its
                // outline.
                graphics.setColor(0xffff);//cyan
                graphics.drawString(menuItems[selectedIndex], width / 2 + 1, y + 1,
                        Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
            case 3:
            case 4:
                paintHelpText(graphics);
            default:
                break;
        }
    }

    /**
     * Wraps like GameRenderer's paged text but at width 200, with no ':' breaks and no line limit.
     * Line h is drawn at lineHeight*h - scrollOffset, and each leading '/' adds an empty line.
     */
    final private void paintHelpText(final Graphics g) {
        g.setColor(0xffffff);

        int w = 0;
        int h = 0;

        String str = "";
        for (int i = 0; i < helpText.length(); i++) {
            char c = helpText.charAt(i);
            if (c != '/') {
                str = str + c;
                if (c > 0x7f) { //非ASCII字符（汉字）较宽
                    w += 20;
                } else {
                    w += 8;
                }
            }
            if (c == '/' || w >= 200 || i == helpText.length() - 1) {
                h++;
                w = 0;
                g.drawString(str, 3, (lineHeight * h) - scrollOffset, 0);
                str = "";
            }
        }
    }
}
