/*
 * Runs one game session of a tile-pairing puzzle on a full-screen canvas. The board is a 30 by 20
 * grid of tile values, and two equal tiles are removed when canConnect finds a route of at most
 * three straight segments through empty cells. keyPressed moves a cursor over a scrolling view,
 * picks pairs and spends four item counters. A 50 ms Timer task counts time down, reshuffles or
 * prompts when no pair can connect, and repaints. One state integer, shared by keyPressed,
 * showDialog, the timer task and paint, sequences play, message pages and yes/no prompts, and
 * startTimer must run for play to advance.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas {
    
    private Logger log;
    private GameRenderer renderer;
    private Random random;
    private final Main midlet;
    /**
     * Cells are indexed [row][column]. 0 is an empty cell, and hasPath(1) stores a pair as negated
     * values until shuffleTiles makes them positive again.
     */
    private short[][] tiles; 
    /**
     * Item counters are kept at 9 or less by addItems. Keys 1, 3, 9 and 7 spend shuffles, bombs,
     * hammers and rocks in turn.
     */
    private short shuffles;
    private short bombs;
    private short hammers;
    private short rocks;
    private Timer timer;
    private String message;
    private int level;
    /**
     * Visible cells of the view, from the screen size divided by the 12 by 16 pixel cell size in
     * initialize.
     */
    private int viewRows;
    private int viewCols;
    private int margin;
    private int screenHeight;
    private int screenWidth;
    private int boardWidth;
    private int boardHeight;
    /**
     * Cursor position in cells relative to the view; the board cell under it is (viewX + cursorX,
     * viewY + cursorY).
     */
    private int cursorX;
    private int cursorY;
    /**
     * Top-left board cell shown; when scrolling, clampViewX and clampViewY keep it between 0 and
     * the board size minus the view size.
     */
    private int viewX;
    private int viewY;
    /**
     * Capped at 100 by addItems. The timer task lowers it by one every 41 ticks at difficulty 0
     * and every 32 at difficulty 3.
     */
    private int timeLeft;
    /**
     * Subtracted from timeLeft when removePair scores; each new level resets it to 0.
     */
    private int mark;
    /**
     * 1 is play. showDialog sets 2, 4, 6, 8 or 10, and paint raises each by one. When their text
     * runs out, 3 returns to 1 and 11 goes on to 12. Keys end states 5, 7, 9 and 12.
     */
    private int state;
    private int lastKey;
    /**
     * Ticks left before a held direction key starts repeating.
     */
    private int pending;
    private boolean bannerShown;
    /**
     * Set when the board or a text page must be painted again; paint clears it after drawing.
     */
    private boolean redraw;
    /**
     * True from a direction key press until any key release; the timer task repeats cursor moves
     * only while it is set.
     */
    private boolean keyHeld;
    private int hintCount;
    /**
     * First cell picked by selectTile, or null when no pick is pending.
     */
    private Selection selected;
    private int score;
    private int difficulty;
    
    /**
     * level, difficulty and renderer must be set before initialize, because itemStock reads the
     * first two and generateBoard asks the renderer for its piece count.
     */
    public GameScreen(Main midlet, int level, int difficulty) {
        this.log = Logger.getInstance();
        this.renderer = GameRenderer.getInstance();
        this.midlet = midlet;
        this.level = level;
        this.difficulty = difficulty;
        initialize();
    }
    
    /**
     * Holds board coordinates, not view-relative cursor cells.
     */
    private static final class Selection {
        
        public int column;
        public int row;
        
        Selection(int x, int y) {
            column = x;
            row = y;
        }
    }    
    
    /**
     * The starting stock of every item: 3, 2 or 1 by difficulty, and 1 past level 10.
     */
    private final short itemStock() {
        switch (difficulty) {
            case 0:
            case 1:
                if (level > 10) {
                    return 1;
                }
                return 3;
            case 2:
                if (level > 10) {
                    return 1;
                }
                return 2;
            case 3:
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Resets everything a new game needs: item stock, score, hints, view size and cursor. It then
     * builds the first board through newLevel. nextLevel skips this method, so items, score and
     * hints carry into later levels. A 176 by 208 screen gives viewCols 14 and viewRows 13, with
     * the cursor starting at (7, 6).
     */
    private final void initialize() {
        hintCount = 0;
        shuffles = itemStock();
        bombs = itemStock();
        hammers = itemStock();
        rocks = itemStock();
        mark = 0;
        GameConfig.cheatUsed = false;
        screenHeight = GameConfig.screenHeight;
        screenWidth = GameConfig.screenWidth;
        boardWidth = 30;
        boardHeight = 20;
        viewRows = screenHeight / 16;
        viewCols = screenWidth / 12;
        cursorX = viewCols / 2;
        cursorY = viewRows / 2;
        margin = 1;
        random = new Random();
        score = 0;
        newLevel();
    }

    /**
     * Builds a fresh board at the current level without touching items or score. It serves the
     * first level, nextLevel and the retry answer in state 7.
     */
    public final void newLevel() {
        pending = 0;
        // viewX must be 0 here so that generateBoard moves the view next to the first tile it
        // places.
        viewX = 0;
        viewY = 0;
        System.gc();
        // Each level starts with the full 100 units of time, in play state 1.
        timeLeft = 100;
        redraw = true;
        state = 1;
        mark = 0;
        tiles = new short[boardHeight][boardWidth];
        for (int y = 0; y < boardHeight; y++) {
            for (int x = 0; x < boardWidth; x++) {
                tiles[y][x] = 0;
            }
        }
        generateBoard(level);
        maybeApplyPattern();
        bannerShown = false;
    }
    
    /**
     * Takes the magnitude of nextInt modulo i. For example, nextInt -23 with i 9 gives 23 % 9 = 5.
     */
    public final int randomInt(int i) {
        int j = random.nextInt();
        int k = j > 0 ? j : -j;
        return k % i;
    }
    
    public final void applyPattern(int pattern) {
        // Patterns push tiles from the middle rows or columns out to the board edges. moveTile
        // only fills an empty cell, so if a target slot is taken, that source tile stays put and
        // the same slot is tried with the next source.
        int midCol = boardWidth / 2;
        int midRow = boardHeight / 2;
        switch (pattern) {
            case 1:
            case 3:
                // Pass 0 takes row midRow + 1 (11) and pass 1 takes row midRow (10). Left-half
                // tiles pack from column 0 along row 1, then row 2. Right-half tiles pack leftward
                // from column 29 along row 18, then row 17.
                for (int pass = 0; pass < 2; pass++) {
                    int nextFree = 0;
                    for (int x = 0; x < midCol; x++) {
                        if (moveTile(x, midRow - pass + 1, nextFree, pass + 1)) {
                            nextFree++;
                        }
                    }
                    nextFree = boardWidth - 1;
                    for (int x = boardWidth - 1; x >= midCol; x--) {
                        if (moveTile(x, midRow - pass + 1, nextFree, boardHeight - pass - 2)) {
                            nextFree--;
                        }
                    }
                }
                if (pattern == 1) {
                    return;
                }
                // pattern 3 goes on with the vertical pass
            case 2:
                // Pass 0 empties column midCol (15) and pass 1 empties column 14. Top-half tiles
                // go to column 0 or 1, filling upward from row 18. Bottom-half tiles go to column
                // 29 or 28, filling downward from row 1.
                for (int pass = 0; pass < 2; pass++) {
                    int nextFree = boardHeight - 2;
                    for (int y = 0; y < midRow; y++) {
                        if (moveTile(midCol - pass, y, pass, nextFree)) {
                            nextFree--;
                        }
                    }
                    int target = 1;
                    for (int y = boardHeight - 1; y >= midRow; y--) {
                        if (moveTile(midCol - pass, y, boardWidth - pass - 1, target)) {
                            target++;
                        }
                    }
                }
                return;
            case 4:
            case 6:
                // Row 10 moves to row 1 and row 9 moves to row 18, cell by cell in the same
                // column.
                for (int x = 0; x < boardWidth; x++) {
                    moveTile(x, midRow, x, 1);
                    moveTile(x, midRow - 1, x, boardHeight - 2);
                }
                if (pattern == 4) {
                    return;
                }
                // pattern 6 goes on with the column pass
            case 5:
                // Column 15 moves to column 0 and column 14 moves to column 29, cell by cell in
                // the same row.
                for (int y = 0; y < boardHeight; y++) {
                    moveTile(midCol, y, 0, y);
                    moveTile(midCol - 1, y, boardWidth - 1, y);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs after generateBoard once level + difficulty reaches 5. With stock 2 the roll covers 0
     * to 11, and with stock 1 it covers 0 to 14, so only 6 of 12 or 6 of 15 values move tiles.
     */
    private final void maybeApplyPattern() {
        if (level + difficulty < 5) {
            return;
        }
        // With itemStock 3 this is randomInt(9), values 0 to 8. Only 1 to 6 move tiles, and
        // every other value leaves the board as generated.
        applyPattern(randomInt((6 - itemStock()) * 3));
    }

    /**
     * Items, score and hint count carry over, since only initialize resets them.
     */
    public final void nextLevel() {
        level++;
        newLevel();
    }

    /**
     * The first press records the board cell under the cursor, even an empty one. The second press
     * tries removal if the cells differ, hold equal values and the second is filled. The pick is
     * dropped after the second press whether or not the pair was removed.
     */
    private final void selectTile() {
        int curX = viewX + cursorX;
        int curY = viewY + cursorY;
        if (selected == null) {
            selected = new Selection(curX, curY);
            return;
        }
        int selX = selected.column;
        int selY = selected.row;
        if (selX != curX || selY != curY) {
            if (tiles[selY][selX] == tiles[curY][curX] && !isEmpty(curX, curY)) {
                tryRemove(selX, selY, curX, curY);
            }
        }
        selected = null;
    }

    /**
     * The timer is cancelled first so no further ticks are scheduled once the menu is shown.
     */
    private final void exitGame() {
        stopTimer();
        midlet.showMenu((short) 0);
    }

    /**
     * Any release stops auto-repeat, whichever key it was.
     */
    public final void keyReleased(int i) {
        keyHeld = false;
    }
    
    /**
     * Moves the cursor one cell in the direction of lastKey; at a view edge the cursor holds and
     * the view scrolls instead. The cursor stays in 1 to viewRows - 2 vertically and 0 to viewCols
     * - 1 horizontally. It runs once from keyPressed, then from the timer task while the key is
     * held.
     */
    private final void moveCursor() {
        if (!keyHeld) {
            return;
        }
        // Set before the move so paint redraws the board even when only the view scrolls.
        redraw = true;
        switch (lastKey) {
            case KEY_UP_ARROW:
            case KEY_NUM2:
                cursorY--;
                if (cursorY < 1) {
                    cursorY = 1;
                    clampViewY(viewY - 1);
                    return;
                }
                break;
            case KEY_RIGHT_ARROW:
            case KEY_NUM6:
                cursorX++;
                if (cursorX >= viewCols - 1) {
                    cursorX = viewCols - 1;
                    clampViewX(viewX + 1);
                }
                break;
            case KEY_LEFT_ARROW:
            case KEY_NUM4:
                cursorX--;
                if (cursorX < 1) {
                    cursorX = 0;
                    clampViewX(viewX - 1);
                    return;
                }
                break;
            case KEY_DOWN_ARROW:
            case KEY_NUM8:
                cursorY++;
                if (cursorY >= viewRows - 2) {
                    cursorY = viewRows - 2;
                    clampViewY(viewY + 1);
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Keeps viewX between 0 and boardWidth - viewCols, and any request below 1 becomes 0. With
     * viewCols 14, a request of 17 becomes 16.
     */
    private final void clampViewX(int i) {
        if (i > boardWidth - viewCols) {
            viewX = boardWidth - viewCols;
            return;
        }
        if (i < 1) {
            viewX = 0;
            return;
        } else {
            viewX = i;
            return;
        }
    }

    /**
     * Same limits for rows; a request equal to the maximum takes the first branch, with the same
     * result.
     */
    private final void clampViewY(int i) {
        if (i >= boardHeight - viewRows) {
            viewY = boardHeight - viewRows;
            return;
        }
        if (i < 1) {
            viewY = 0;
            return;
        } else {
            viewY = i;
            return;
        }
    }

    /**
     * Moves a tile only from a filled cell into an empty one and reports whether it did. A taken
     * target or an empty source changes nothing.
     */
    public final boolean moveTile(int srcX, int srcY, int dstX, int dstY) {
        if (isEmpty(dstX, dstY)) {
            if (!isEmpty(srcX, srcY)) {
                setTile(dstX, dstY, tiles[srcY][srcX]);
                setTile(srcX, srcY, (short) 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Centres the view, not the cursor, on the first match in row-major order. The match is the
     * first other tile equal to the selected one, or the first filled cell when nothing is
     * selected. Centring subtracts half the view and adds one: x 20 with viewCols 14 asks for 20 -
     * 7 + 1 = 14 before clamping.
     */
    private final void scrollToMatch() {
        if (!GameConfig.cheatEnabled) {
            return;
        }
        if (selected != null) {
            int selX = selected.column;
            int selY = selected.row;
            for (int y = 0; y < boardHeight; y++) {
                for (int x = 0; x < boardWidth; x++) {
                    if (!isEmpty(x, y)) {
                        if (selX != x || selY != y) {
                            if (tiles[y][x] == tiles[selY][selX]) {
                                clampViewX(x - viewCols / 2 + 1);
                                clampViewY(y - viewRows / 2 + 1);
                                return;
                            }
                        }
                    }
                }
            }
        } else {
            for (int y = 0; y < boardHeight; y++) {
                for (int x = 0; x < boardWidth; x++) {
                    if (!isEmpty(x, y)) {
                        clampViewX(x - viewCols / 2 + 1);
                        clampViewY(y - viewRows / 2 + 1);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Every state except 5, 7, 9 and 12 runs the play controls below, including states where a
     * message is on screen.
     */
    public final void keyPressed(int key) {
        // Saved first so moveCursor and the timer task know which direction is held.
        lastKey = key;
        if (state == 12) {
            nextLevel();
            return;
        }
        if (state == 9) {
            exitGame();
            return;
        }
        // States 5 and 7 are yes/no prompts. KEY_SOFTKEY1 exits from state 5 and KEY_SOFTKEY2 exits
        // from state 7. Any other key in state 7 restarts the same level, and in state 5 it resumes
        // play.
        if (state != 7 && state != 5) {
            switch (key) {
                case KEY_SOFTKEY2:
                    showDialog(9);
                    break;
                case KEY_SOFTKEY1:
                case KEY_NUM5:
                    selectTile();
                    break;
                case KEY_RIGHT_ARROW:
                case KEY_LEFT_ARROW:
                case KEY_DOWN_ARROW:
                case KEY_UP_ARROW:
                case KEY_NUM2:
                case KEY_NUM4:
                case KEY_NUM6:
                case KEY_NUM8:
                    // Moves once now. pending 5 makes the timer wait five 50 ms ticks, about 250
                    // ms, before repeating the move on every tick while the key is held.
                    keyHeld = true;
                    pending = 5;
                    moveCursor();
                    break;
                case KEY_POUND:
                    scrollToMatch();
                    break;
                case KEY_STAR:
                    // The first press turns cheatUsed on and grants items. Later presses show the
                    // hint messages. initialize resets the flag for each new game.
                    if (GameConfig.cheatUsed) {
                        showDialog(0);
                        break;
                    }
                    GameConfig.cheatUsed = true;
                    showDialog(1);
                    break;
                case KEY_NUM1:
                    // A shuffle spends one counter and permutes the values in place; showDialog(2)
                    // answers when the counter is empty.
                    if (shuffles > 0) {
                        showDialog(8);
                        shuffles--;
                        shuffleTiles();
                        break;
                    }
                    showDialog(2);
                    break;
                case KEY_NUM3:
                    // A bomb is spent only if removeAnyPair removed a connectable pair. That
                    // removal scores and adds time like a normal match.
                    if (bombs > 0) {
                        if (removeAnyPair()) {
                            bombs--;
                            showDialog(3);
                            break;
                        }
                        showDialog(6);
                        break;
                    }
                    showDialog(2);
                    break;
                case KEY_NUM7:
                    if (rocks > 0) {
                        showDialog(8);
                        rocks--;
                        // A rock adds 20 units of time, still capped at 100.
                        addItems((short) 0, (short) 0, (short) 0, (short) 0, 20);
                        break;
                    }
                    showDialog(2);
                    break;
                case KEY_NUM9:
                    if (hammers > 0) {
                        // A hammer negates the first connectable pair instead of removing it, and
                        // is spent only when such a pair exists.
                        if (hasPath(1)) {
                            hammers--;
                            showDialog(8);
                            break;
                        }
                        showDialog(6);
                        break;
                    }
                    showDialog(2);
                    break;
                default:
                    break;
            }
            // isBoardCleared is true only when no tile remains. This is how clearing a level is
            // detected after any key. State 11 is excluded so the level-clear message does not
            // restart.
            if (isBoardCleared() && state != 11) {
                showDialog(7);
            }
            // Every key in the play branch requests a redraw; in states 3 and 11 this is also what
            // lets paint show the next text page.
            redraw = true;
            return;
        }
        // answering a YES/NO dialog
        switch (key) {
            case KEY_SOFTKEY2:
                if (state == 7) {
                    exitGame();
                    return;
                }
                break;
            case KEY_SOFTKEY1:
                if (state == 5) {
                    exitGame();
                    return;
                }
                break;
            default:
                break;
        }
        // Any answer that did not exit restarts the level from state 7, or returns to play from
        // state 5.
        if (state == 7) {
            newLevel();
        } else {
            state = 1;
        }
        redraw = true;
    }
    
    /**
     * Adds each delta, capping each item at 9 and time at 100. For example, bombs 8 with dBombs 3
     * would make 11, so bombs becomes 9.
     */
    public final void addItems(short dBombs, short dShuffles, short dHammers, short dRocks, int dTime) {
        bombs = bombs + dBombs > 9 ? (short) 9 : (short) (bombs + dBombs);
        shuffles = shuffles + dShuffles > 9 ? (short) 9 : (short) (shuffles + dShuffles);
        hammers = hammers + dHammers > 9 ? (short) 9 : (short) (hammers + dHammers);
        rocks = rocks + dRocks > 9 ? (short) 9 : (short) (rocks + dRocks);
        timeLeft = timeLeft + dTime > 100 ? 100 : timeLeft + dTime;
    }

    /**
     * Prefix for the level-clear messages, chosen by GameConfig.isMale.
     */
    private final String playerLabel() {
        return GameConfig.isMale ? "男生:" : "女生:";
    }

    /**
     * Sets message and moves state to the even value that paint uses to start the text. The values
     * are 2 for plain messages, 4 for the quit prompt, 6 for the time-up and game-over prompts, 8
     * for the default case and 10 for level clear. Rewarding cases call addItems here, so each
     * call also grants its items.
     */
    public final void showDialog(int msgType) {
        message = "";
        switch (msgType) {
            default:
                message = "??:测试版都给你玩通了，真NB。";
                state = 8;
                return;

            case 1:
                if (GameConfig.isMale) {
                    message = "恶魔:哼！男生也来做弊，好吧，给你几件宝物吧，下不为例。";
                    // The first branch adds 3 of each item and 30 time; the second adds 9 and 100,
                    // which, given the caps, fills every counter and the clock.
                    addItems((short) 3, (short) 3, (short) 3, (short) 3, 30);
                } else {
                    message = "女生:我可以使用做弊耶，太高兴了。^_^/天使:把你的宝物加满了，下不为例噢。";
                    addItems((short) 9, (short) 9, (short) 9, (short) 9, 100);
                }
                break;

            case 2:
                message = "??:早用光了，还按啊。汗...";
                break;

            case 3:
                if (GameConfig.isMale) {
                    message = "男生:看我的炸弹，够BT吧。";
                } else {
                    message = "女生:100T大铁锤噢！历害吧。哼...";
                }
                break;

            case 5:
                if (GameConfig.isMale) {
                    message = "恶魔:时间到了，太差了吧，还要来吗。";
                } else {
                    message = "天使:时间到了，要不要在来一次。";
                }
                // This prompt is answered in state 7, where any key except KEY_SOFTKEY2 restarts
                // the level.
                message = message + "//      YES      NO";
                state = 6;
                return;

            case 6:
                message = "??:你用错宝物啦，赶紧重排,不然就挂了。";
                break;

            case 7:
                String s = playerLabel();
                // Clearing a level past 7 gives a bomb and a shuffle, levels 6 and 7 give a bomb,
                // and lower levels give a rock.
                if (level > 7) {
                    message = "??:你太强了，第[" + level + "]关竟被你玩过了，简直就是变态的游戏。继续加油啊！差点忘了给你宝物了。呀！多了一个，算了，给你奖励一个吧。";
                    addItems((short) 1, (short) 1, (short) 0, (short) 0, 0);
                } else if (level > 5) {
                    message = s + "终于过关了，手都按麻了，汗...";
                    addItems((short) 1, (short) 0, (short) 0, (short) 0, 0);
                } else {
                    message = s + "So easy!Ha ha ha...";
                    addItems((short) 0, (short) 0, (short) 0, (short) 1, 0);
                }
                // State 10 leads through 11 to 12, where the next key starts the following level.
                state = 10;
                return;

            case 10:
                message = "//         第[" + level + "]关";
                break;

            case 8:
                if (GameConfig.isMale) {
                    message = "男生:让我露一手。";
                } else {
                    message = "女生:看我的历害。";
                }
                break;

            case 9:
                message = "/要退出游戏吗？//      YES      NO";
                // State 4 leads to prompt state 5, where KEY_SOFTKEY1 exits and other keys resume
                // play.
                state = 4;
                return;

            case 15:
                message = "/游戏结束，还来吗//      YES      NO";
                state = 6;
                return;

            case 0:
                // The checks run in order, so press 5 gets its own message and presses 1 to 4 and
                // 6 to 9 share one. Presses 10 to 19 and 20 to 39 each share another. Press 40
                // adds 3 of each item and 30 time, and all later presses share the last message.
                hintCount++;
                if (hintCount == 5) {
                    message = "??:#@!~#&*$^!@。/还来这一套，XX都不理你了，剩下的自己搞定，哼...";
                } else if (hintCount < 10) {
                    message = "??:烦着呢，自己搞定，哼...";
                } else if (hintCount < 20) {
                    message = "??:键盘都给你按坏了，汗...";
                } else if (hintCount < 40) {
                    message = "??:晕倒，在不消块块你就挂了。汗...";
                } else if (hintCount == 40) {
                    message = "??:我的天啊！让我消失吧！好了好了，给你加上几个吧。:(";
                    addItems((short) 3, (short) 3, (short) 3, (short) 3, 30);
                } else {
                    message = "??:*^&%&^%@_@)*&^*^!";
                }
                break;
        }
        // Cases that break out here show a plain message that pages back to play through state 3.
        state = 2;
    }

    /**
     * removePair calls this with 1 for each removed pair.
     */
    private final void addTime(int i) {
        timeLeft += i;
    }
    
    /**
     * Grants one item for tile values 5, 21, 20 and 23: a shuffle, a rock, a bomb and a hammer in
     * that order. Other values give nothing.
     */
    private final void rewardForTile(short t) {
        switch (t) {

            case 5:
                addItems((short) 0, (short) 1, (short) 0, (short) 0, 0);
                break;

            case 21:
                addItems((short) 0, (short) 0, (short) 0, (short) 1, 0);
                break;

            case 20:
                addItems((short) 1, (short) 0, (short) 0, (short) 0, 0);
                break;

            case 23:
                addItems((short) 0, (short) 0, (short) 1, (short) 0, 0);
                break;
        }
    }

    /**
     * Checks the route with canConnect, then acts by mode. Mode 0 clears both cells, adds a unit
     * of time, scores and rewards by tile value, and mode 1 negates both values. Any other mode
     * changes nothing, and the return value only says whether the cells connect.
     */
    public final boolean removePair(int px, int py, int nx, int ny, int mode) {
        if (canConnect(px, py, nx, ny)) {
            switch (mode) {
                case 0:
                    // Read before the cells are cleared, because rewardForTile needs the value
                    // afterwards.
                    short tile = tiles[py][px];
                    setTile(px, py, (short) 0);
                    setTile(nx, ny, (short) 0);
                    addTime(1);
                    // mark is 0 after newLevel, so this gives 2 points only when timeLeft, after
                    // the added unit, is below 2, and 1 point otherwise.
                    if (timeLeft - mark < 2) {
                        score += 2;
                    } else {
                        score++;
                    }
                    rewardForTile(tile);
                    break;
                case 1:
                    setTile(px, py, (short) -tiles[py][px]);
                    setTile(nx, ny, (short) -tiles[ny][nx]);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Removal with mode 0, used for the player's own picks.
     */
    public final boolean tryRemove(int px, int py, int nx, int ny) {
        return removePair(px, py, nx, ny, 0);
    }
    
    /**
     * Tests whether two different cells hold equal values and are joined by a route of at most
     * three straight segments through empty cells on the board. Straight routes in one column or
     * row are tried first, then a turning row, then a turning column. Turning rows run from the
     * midpoint down to the last row, then from just above it up to row 0; for rows 4 and 9 that is
     * 7 to 19, then 6 to 0. The first route found returns true.
     */
    public final boolean canConnect(int px, int py, int nx, int ny) {
        if (tiles[py][px] != tiles[ny][nx]) {
            return false;
        }
        // Adjacent cells in one column have nothing between them, so they connect at once.
        if (px == nx && isClearColumn(px, py, ny, false)) {
            return true;
        }
        if (py == ny && isClearRow(py, px, nx, false)) {
            return true;
        }
        int mid;
        for (mid = (py + ny + 1) / 2; mid < boardHeight; mid++) {
            if (canConnectThroughRow(mid, px, py, nx, ny)) {
                return true;
            }
        }

        for (mid = (py + ny + 1) / 2 - 1; mid >= 0; mid--) {
            if (canConnectThroughRow(mid, px, py, nx, ny)) {
                return true;
            }
        }

        for (mid = (px + nx + 1) / 2; mid < boardWidth; mid++) {
            if (canConnectThroughColumn(mid, px, py, nx, ny)) {
                return true;
            }
        }

        for (mid = (px + nx + 1) / 2 - 1; mid >= 0; mid--) {
            if (canConnectThroughColumn(mid, px, py, nx, ny)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the route that leaves (px, py) along its column to row y, crosses row y, and returns
     * along column nx to (nx, ny). Both column legs are checked without their ends.
     */
    private final boolean canConnectThroughRow(int y, int px, int py, int nx, int ny) {
        if (!isClearColumn(px, py, y, false)) {
            return false;
        }
        if (!isClearColumn(nx, ny, y, false)) {
            return false;
        }
        // When the turning row is a tile's own row the route is L-shaped. The exclusive row check
        // skips the corner at (nx, y), so that corner is tested on its own here.
        if (y == py && isClearRow(y, px, nx, false) && isEmpty(nx, y)) {
            return true;
        }
        if (y == ny && isClearRow(y, px, nx, false) && isEmpty(px, y)) {
            return true;
        }
        // For any other row the check includes both corners, (px, y) and (nx, y), so both must be
        // empty. When y is a tile's own row and the L test failed, the range includes that tile,
        // so the check fails.
        if (isClearRow(y, px, nx, true) == false) {
            return false;
        }
        //水平直连
        return true;
    }

    /**
     * Scans every cell and stops at the first filled one.
     */
    private final boolean isBoardCleared() {
        for (int y = 0; y < boardHeight; y++) {
            for (int x = 0; x < boardWidth; x++) {
                if (!isEmpty(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Mirror of canConnectThroughRow with rows and columns swapped. The tiles reach column x along
     * their own rows, column x is crossed between py and ny, and its corner cells must be empty.
     */
    private final boolean canConnectThroughColumn(int x, int px, int py, int nx, int ny) {
        if (!isClearRow(py, x, px, false)) {
            return false;
        }
        if (!isClearRow(ny, x, nx, false)) {
            return false;
        }
        if (x == px && isClearColumn(x, py, ny, false) && isEmpty(x, ny)) {
            return true;
        }
        if (x == nx && isClearColumn(x, py, ny, false) && isEmpty(x, py)) {
            return true;
        }
        if (isClearColumn(x, py, ny, true) == false) {
            return false;
        }
        //垂直直连
        return true;
    }
    
    /**
     * Only the cells strictly between ax and bx on row y are checked, in either order.
     * includeEnds extends the range by one at each end: ax 3 and bx 7 checks 4 to 6 without it,
     * and 3 to 7 with it.
     */
    private final boolean isClearRow(int y, int ax, int bx, boolean includeEnds) {
        if (ax > bx) {
            int t = ax;
            ax = bx;
            bx = t;
        }
        if (includeEnds) {
            ax--;
            bx++;
        }
        for (int x = ax + 1; x < bx; x++) {
            if (!isEmpty(x, y)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same range rule as isClearRow, applied between rows ay and by of column x.
     */
    private final boolean isClearColumn(int x, int ay, int by, boolean includeEnds) {
        if (ay > by) {
            int t = ay;
            ay = by;
            by = t;
        }
        if (includeEnds) {
            ay--;
            by++;
        }
        for (int y = ay + 1; y < by; y++) {
            if (!isEmpty(x, y)) {
                return false;
            }
        }

        return true;
    }

    // mode 0 removes the first pair found, 1 negates it, other values only test for one
    public final boolean hasPath(int mode) {
        // Each unordered pair is checked once, because the inner scan starts just after (px, py)
        // in row-major order. The first connectable pair ends the search, so modes 0 and 1 act on
        // one pair per call.
        for (int py = 0; py < boardHeight; py++) {
            for (int px = 0; px < boardWidth; px++) {
                if (isEmpty(px, py)) {
                    continue;
                }
                for (int ny = py; ny < boardHeight; ny++) {
                    // On the same row the scan starts one column right of px; on later rows it
                    // starts at column 0.
                    int tx = ny != py ? 0 : px + 1;
                    for (int nx = tx; nx < boardWidth; nx++) {
                        if (tiles[ny][nx] == tiles[py][px]) {
                            if (removePair(nx, ny, px, py, mode)) {
                                return true;
                            }
                        }
                    }

                }

            }

        }
        return false;
    }

    /**
     * Removes the first connectable pair in scan order, scoring it like a player's match.
     */
    public final boolean removeAnyPair() {
        return hasPath(0);
    }

    /**
     * Fills a centred block with tile values, then shuffles until at least one pair connects. The
     * block has 2 × (tot / 2) rows and 2 × ((tot + 1) / 2) columns, within rows 1 to 18, so rows 0
     * and 19 stay free for routes. For level 1 at difficulty 0, tot 4 gives h 2 and w 2, so rows 8
     * to 11 and columns 13 to 16 hold 16 tiles.
     */
    public final void generateBoard(int lvl) {
        int tot = lvl + 3 + difficulty;
        int h = tot / 2;
        if (h > boardHeight / 2) {
            h = boardHeight / 2;
        }
        int w = (tot + 1) / 2;
        if (w > boardWidth / 2) {
            w = boardWidth / 2;
        }
        int startY = boardHeight / 2 - h;
        int endY = boardHeight / 2 + h;
        int startX = boardWidth / 2 - w;
        int endX = boardWidth / 2 + w;
        // Values are laid out in runs. The first run covers 2 cells and each later run covers
        // nextTileStep() + 1 cells, which is 2 or 4. The block size and every run are even, so
        // each value appears an even number of times, and values wrap to 1 at the renderer's piece
        // count.
        int tile = 1;
        int span = 1;
        if (startY < 1) {
            startY = 1;
        }
        if (startX < 0) {
            startX = 0;
        }
        int maxTile = renderer.getPieceCount();
        for (int by = startY; by < endY && by < boardHeight - 1; by++) {
            for (int bx = startX; bx < endX && bx < boardWidth; bx++) {
                // newLevel left viewX at 0, so the first tile placed sets the view one cell above
                // and left of it; this repeats only while viewX stays at 0 or less.
                if (viewX <= 0) {
                    viewX = bx - 1;
                    viewY = by - 1;
                }
                setTile(bx, by, (short) tile);
                if (span > 0) {
                    span--;
                } else {
                    tile++;
                    if (tile >= maxTile) {
                        tile = 1;
                    }
                    span = nextTileStep();
                }
            }

        }

        shuffleTiles();
        // hasPath(2) only tests, so shuffling repeats until the layout has at least one
        // connectable pair.
        while (!hasPath(2)) {
            shuffleTiles();
        }
    }

    /**
     * Half the number of filled cells, rounded down; 16 tiles give 8.
     */
    private final int countPairs() {
        int cnt = 0;
        for (int y = 0; y < boardHeight; y++) {
            for (int x = 0; x < boardWidth; x++) {
                if (!isEmpty(x, y)) {
                    cnt++;
                }
            }
        }
        return cnt / 2;
    }

    /**
     * Gives 1 or 3, the extra cells of the next run. Above level 9 - difficulty it is 1, so every
     * value comes in pairs. Otherwise 3 is chosen for rolls from 2 to 7 - difficulty: at level 5,
     * difficulty 0, rolls 2, 3 and 4 give 3.
     */
    private final int nextTileStep() {
        if (level > 9 - difficulty) {
            return 1;
        }
        int roll = randomInt(level);
        if (roll > 1 && roll < 8 - difficulty) {
            return 3;
        }
        return 1;
    }

    /**
     * Permutes tile values among the filled cells without changing which cells are filled. The
     * first pass collects each value as a string and makes negated values positive again. The
     * second visits the filled cells in the same order and gives each a random remaining value,
     * removing it from the list, so the list and the cells run out together.
     */
    private final void shuffleTiles() {
        Vector v = new Vector();
        for (int y = 0; y < boardHeight; y++) {
            for (int x = 0; x < boardWidth; x++) {
                if (!isEmpty(x, y)) {
                    short t = tiles[y][x];
                    if (t < 0) {
                        t = (short) -t;
                    }
                    v.addElement(String.valueOf(t));
                }
            }
        }

        for (int y = 0; y < boardHeight; y++) {
            for (int x = 0; x < boardWidth; x++) {
                if (!isEmpty(x, y)) {
                    int idx = randomInt(v.size());
                    short tile = 0;
                    String sTile = (String) v.elementAt(idx);
                    try {
                        tile = Short.parseShort(sTile);
                    } catch (Exception e) {
                        // A failed parse leaves 0, which empties that cell.
                        log.warn("parse error " + sTile);
                    }
                    v.removeElementAt(idx);
                    setTile(x, y, tile);
                }
            }
        }
    }

    /**
     * Writes at or past the board's width or height are logged and dropped.
     */
    private final void setTile(int x, int y, short t) {
        if (x >= boardWidth || y >= boardHeight) {
            log.warn("set ico error at " + x + ":" + y);
        } else {
            tiles[y][x] = t;
        }
    }

    /**
     * Cells outside the board are logged and reported as not empty, so route checks treat them as
     * blocked.
     */
    private final boolean isEmpty(int x, int y) {
        if (x >= boardWidth || y >= boardHeight || x < 0 || y < 0) {
            log.warn("error position at " + x + ":" + y);
            return false;
        }
        if (tiles[y][x] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Replaces any running timer with a new one whose task starts now and repeats every 50 ms. In
     * play state each tick advances the held-key repeat and the clock, and checks that a pair can
     * still connect. It then repaints, and the level banner is raised from here too.
     */
    public final void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            private int count = 0;

            public final void run() {
                if (state == 1) {
                    if (keyHeld) {
                        if (pending > 0) {
                            pending--;
                        }
                        if (pending == 0) {
                            moveCursor();
                        }
                    }
                    // One unit is lost each time count passes 40 - 3 × difficulty. That is every
                    // 41 ticks, about 2 s, at difficulty 0, and every 32 ticks, 1.6 s, at
                    // difficulty 3.
                    if (count + difficulty * 3 > 40) {
                        timeLeft--;
                        count = 0;
                    }
                    count++;


                    // With no connectable pair, a shuffle is spent automatically; with none left,
                    // the game-over prompt appears. Either way the tick returns before repaint.
                    if (!hasPath(2)) {

                        if (shuffles <= 0) {
                            showDialog(15);
                            return;
                        } else {
                            shuffles--;
                            shuffleTiles();
                            return;
                        }

                    } else {

                        // Running out of time is only checked when a pair can still connect;
                        // gameOver then shows the time-up prompt.
                        if (timeLeft <= 0) {

                            gameOver();
                            timeLeft = 0;
                            return;
                        }

                    }

                }

                repaint();

                // bannerShown is cleared by newLevel, so the level banner shows once per level,
                // two ticks in.
                if (!bannerShown && count > 1) {
                    bannerShown = true;
                    redraw = true;
                    showDialog(10);
                }
            }
        };
        timer.schedule(task, 0L, 50L);
    }

    /**
     * In play, the tiles and score are redrawn only when redraw is set, but the view position,
     * item bar, pair count, cursor and time bar are drawn on every call. Even text states start
     * the message and step to the next odd state. States 3 and 11 draw one more page each time
     * redraw is set.
     */
    public final void paint(Graphics g) {
        g.setFont(GameConfig.font);
        switch (state) {
            case 1:
                if (redraw) {
                    redraw = false;
                    renderer.paintMenuPanel(g);
                    // Draws rows viewY to viewY + viewRows - 2 and columns viewX to viewX +
                    // viewCols - 1, each cell 12 by 16 pixels, offset by 4 + margin across and
                    // margin down.
                    int endRow = viewRows + viewY - 1;
                    int endColumn = viewCols + viewX;
                    for (int by = viewY; by < endRow; by++) {
                        for (int bx = viewX; bx < endColumn; bx++) {
                            boolean isSel = false;	
                            if (selected != null) {
                                if (selected.column == bx && selected.row == by) {
                                    isSel = true;
                                }
                            }
                            renderer.drawIcon(tiles[by][bx], 4 + (bx - viewX) * 12 + margin, (by - viewY) * 16 + margin, isSel, g);
                        }

                    }

                    // The score is drawn twice, one pixel apart, in two colours.
                    g.setColor(0xffffff);
                    g.drawString("" + score, screenWidth - 20, screenHeight - 28, 0);
                    g.setColor(0xe0e0ff);
                    g.drawString("" + score, screenWidth - 19, screenHeight - 27, 0);
                }
                renderer.setColorWithAlpha(g, 0xffffff, 224);
                g.drawString("" + viewX + ":" + viewY, 15, 18, 0);
                renderer.paintScoreBar(shuffles, bombs, hammers, rocks, countPairs(), g);
                // The cursor sits at the cell centre, 6 and 8 pixels in.
                renderer.paintHandCursor(4 + cursorX * 12 + 6, cursorY * 16 + 8, g);
                renderer.paintTimeBar(timeLeft, g);
                return;

            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
                renderer.startText(message, g);
                redraw = false;
                // State advances before the first page is drawn, so the next paint takes the
                // paging branch.
                state++;
                renderer.paintTextPage(g);
                return;

            case 3:
            case 11:
                if (redraw) {
                    // A false result means no pages remain: state 3 returns to play with redraw
                    // still set, so the board is repainted, and 11 moves to 12.
                    if (renderer.paintTextPage(g)) {
                        redraw = false;
                    } else if (state == 3) {
                        state = 1;
                    } else {
                        state++;
                    }
                }
                return;

            default:
                return;
        }
    }

    /**
     * Reached from the timer task when time runs out while pairs can still connect.
     */
    private final void gameOver() {
        showDialog(5);
    }

    /**
     * Expects startTimer to have run, since timer is null until then.
     */
    public final void stopTimer() {
        timer.cancel();
    }
}
