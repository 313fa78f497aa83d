/*
 * Drives GameScreen through the running MIDlet. Each test starts a level 1 game and dismisses its
 * banner so play begins, and afterwards it returns to the menu so the MIDlet stays up for the next
 * test. Many tests stop the timer and lay tiles by hand on the 30 by 20 board. They then press
 * keys or call board methods and check counters, tile values and state codes read by reflection. A
 * tile holds its type, is negated when marked and is 0 when empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameTest {
    /**
     * These match FullCanvas's arrow and softkey codes: SELECT is the left softkey and BACK the
     * right one.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -6, BACK = -7;

    private Main main;
    private GameScreen game;
    private short[][] tiles;

    /** A level 1 game past its banner, in play. */
    @Before
    public void startGame() throws Exception {
        // These static options outlive a test, and one test changes both, so every run sets them
        // again.
        GameConfig.isMale = true;
        GameConfig.cheatEnabled = true;
        main = Emulator.midlet();
        main.startGame(1, 0);
        game = main.gameScreen;
        // put, census and marked work on this reference, so it is fetched again wherever a new
        // board may have been laid.
        tiles = (short[][]) Emulator.get(game, "tiles");
        // State 3 shows the banner, '0' dismisses it, and state 1 is play.
        Emulator.waitFor(() -> state() == 3);
        Emulator.press(game, '0');
        Emulator.waitFor(() -> state() == 1);
    }

    @After
    public void backToMenu() {
        main.showMenu((short) 0);
    }

    private int state() throws Exception {
        return Emulator.getInt(game, "state");
    }

    private int stock(String item) throws Exception {
        return Emulator.getInt(game, item);
    }

    /** Stops the timer and empties the board, the view at its top left corner. */
    private void stillBoard() throws Exception {
        // With the timer stopped, the clock cannot change timeLeft or the state while a test
        // inspects them.
        game.stopTimer();
        tiles = (short[][]) Emulator.get(game, "tiles");
        for (short[] row : tiles) {
            Arrays.fill(row, (short) 0);
        }
        Emulator.set(game, "viewX", 0);
        Emulator.set(game, "viewY", 0);
    }

    private void put(int x, int y, int type) {
        tiles[y][x] = (short) type;
    }

    /** Tile type counts, marked tiles counted with their type; index 0 counts the empty cells. */
    private int[] census() {
        int[] count = new int[64];
        for (short[] row : tiles) {
            for (short t : row) {
                // Math.abs counts a marked tile, stored negated, with its own type; a type above
                // 63 would overflow the array.
                count[Math.abs(t)]++;
            }
        }
        return count;
    }

    private int marked() {
        int n = 0;
        for (short[] row : tiles) {
            for (short t : row) {
                n += t < 0 ? 1 : 0;
            }
        }
        return n;
    }

    private void assertLanesEmpty() {
        // Rows 0 and 19 are the outer lanes and must stay empty in all 30 columns.
        for (int x = 0; x < 30; x++) {
            assertEquals(0, tiles[0][x]);
            assertEquals(0, tiles[19][x]);
        }
    }

    @Test
    public void startShowsTheBannerAndTheTimeCountsDown() throws Exception {
        assertTrue(((String) Emulator.get(game, "message")).indexOf("第[1]关") > -1);
        // A new game begins with timeLeft at 100, so any lower value shows the timer running.
        Emulator.waitFor(() -> stock("timeLeft") < 100);
    }

    @Test
    public void cursorMovesRepeatsWhenHeldAndScrollsAtTheEdges() throws Exception {
        int x = stock("cursorX");
        // A press moves the cursor one cell at once, and holding the key repeats the move. After
        // the release, 300 ms pass with no further step.
        game.keyPressed(RIGHT);
        assertEquals(x + 1, stock("cursorX"));
        Emulator.waitFor(() -> stock("cursorX") > x + 2);
        game.keyReleased(RIGHT);
        int held = stock("cursorX");
        Thread.sleep(300);
        assertEquals(held, stock("cursorX"));

        game.stopTimer();
        // Thirty presses are more than the board is wide or high, so the cursor ends pinned. At
        // the top left it rests at column 0 and row 1, above which lies the lane. At the bottom
        // right it rests at viewCols - 1 and viewRows - 2, with the view scrolled to 30 - viewCols
        // and 20 - viewRows. The cursor is therefore counted relative to the view.
        for (int i = 0; i < 30; i++) {
            Emulator.press(game, '4', UP);
        }
        assertEquals(0, stock("cursorX"));
        assertEquals(1, stock("cursorY"));
        assertEquals(0, stock("viewX"));
        assertEquals(0, stock("viewY"));
        for (int i = 0; i < 30; i++) {
            Emulator.press(game, '6', DOWN);
        }
        assertEquals(stock("viewCols") - 1, stock("cursorX"));
        assertEquals(stock("viewRows") - 2, stock("cursorY"));
        assertEquals(30 - stock("viewCols"), stock("viewX"));
        assertEquals(20 - stock("viewRows"), stock("viewY"));
    }

    @Test
    public void matchingTwoTilesRemovesThemAndRewards() throws Exception {
        stillBoard();
        int x = stock("cursorX"), y = stock("cursorY");
        put(x, y, 5);
        put(x + 2, y, 5);
        // The type 1 pair keeps the board from emptying, so the match does not end the level.
        put(0, 1, 1);
        put(1, 1, 1);
        Emulator.set(game, "timeLeft", 50);
        int shuffles = stock("shuffles");
        // '5' selects the cursor cell, two RIGHTs reach the partner and SELECT joins the pair. The
        // score goes from 0 to 1, the time from 50 to 51, and one shuffle is added; selecting the
        // emptied cells afterwards changes nothing.
        Emulator.press(game, '5', RIGHT, RIGHT, SELECT);
        assertEquals(0, tiles[y][x]);
        assertEquals(0, tiles[y][x + 2]);
        assertEquals(1, stock("score"));
        assertEquals(51, stock("timeLeft"));
        assertEquals(shuffles + 1, stock("shuffles"));
        Emulator.press(game, '5', LEFT, '5');
        assertEquals(1, stock("score"));
        assertEquals(51, stock("timeLeft"));
    }

    @Test
    public void itemsShuffleBombAddTimeAndHammer() throws Exception {
        stillBoard();
        for (int type = 2; type <= 4; type++) {
            put(3, 3 * type, type);
            put(4, 3 * type, type);
        }
        // Each item key uses one of the three in stock. '9' (hammer) marks a pair, '1' (shuffle)
        // clears the marks and keeps every type count, '3' (bomb) empties one pair, and '7' (rock)
        // adds 20 seconds, taking 50 to 70.
        Emulator.press(game, '9');
        assertEquals(2, stock("hammers"));
        assertEquals(2, marked());
        int[] before = census();
        Emulator.press(game, '1');
        assertEquals(2, stock("shuffles"));
        assertEquals(0, marked());
        assertTrue(Arrays.equals(before, census()));
        Emulator.press(game, '3');
        assertEquals(2, stock("bombs"));
        assertEquals(before[0] + 2, census()[0]);
        Emulator.set(game, "timeLeft", 50);
        Emulator.press(game, '7');
        assertEquals(2, stock("rocks"));
        assertEquals(70, stock("timeLeft"));
        // With no shuffles left, '1' stays at zero and instead moves to state 2 with the
        // out-of-stock message.
        Emulator.set(game, "shuffles", (short) 0);
        Emulator.press(game, '1');
        assertEquals(0, stock("shuffles"));
        assertEquals(2, state());
        assertTrue(((String) Emulator.get(game, "message")).indexOf("用光") > -1);
    }

    @Test
    public void cheatsGrantItemsByPlayerThenHintAndFindAMatch() throws Exception {
        game.stopTimer();
        // For the male player, '*' raises bombs from 3 to 6; a second press adds no more, and
        // hintCount then reads 1.
        Emulator.press(game, '*');
        assertEquals(6, stock("bombs"));
        Emulator.press(game, '*');
        assertEquals(6, stock("bombs"));
        assertEquals(1, stock("hintCount"));

        stillBoard();
        put(stock("cursorX"), stock("cursorY"), 7);
        put(25, 15, 7);
        // '#' scrolls to a joinable pair only with cheats on. With cheats off the view stays at 0;
        // with them on it moves to the bottom right, where the partner at (25, 15) lies.
        GameConfig.cheatEnabled = false;
        Emulator.press(game, '5', '#');
        assertEquals(0, stock("viewX"));
        GameConfig.cheatEnabled = true;
        Emulator.press(game, '#');
        assertEquals(30 - stock("viewCols"), stock("viewX"));
        assertEquals(20 - stock("viewRows"), stock("viewY"));

        // For the female player, '*' brings bombs to 9, and timeLeft reads 100.
        GameConfig.isMale = false;
        main.startGame(1, 0);
        game = main.gameScreen;
        game.stopTimer();
        Emulator.press(game, '*');
        assertEquals(9, stock("bombs"));
        assertEquals(100, stock("timeLeft"));
    }

    @Test
    public void clearingTheLastPairRewardsThenStartsTheNextLevel() throws Exception {
        stillBoard();
        int x = stock("cursorX"), y = stock("cursorY");
        put(x, y, 2);
        put(x + 1, y, 2);
        game.startTimer();
        // Joining the only pair clears the board and rocks rises to 4. State 11 follows, '0' moves
        // to state 12, and a second '0' lays level 2, which must offer a joinable pair.
        Emulator.press(game, '5', RIGHT, '5');
        assertEquals(4, stock("rocks"));
        Emulator.waitFor(() -> state() == 11);
        Emulator.press(game, '0');
        Emulator.waitFor(() -> state() == 12);
        game.stopTimer();
        Emulator.press(game, '0');
        assertEquals(2, stock("level"));
        assertTrue(game.hasPath(2));

        stillBoard();
        Emulator.set(game, "level", 8);
        put(x + 1, y, 2);
        put(x + 2, y, 2);
        Emulator.press(game, '5', RIGHT, '5');
        StringBuffer drawn = new StringBuffer();
        // This Graphics ignores colours, fonts, rectangles and images and records only text, so
        // drawn gathers every string painted.
        Graphics pages = new Graphics() {
            public void setColor(int rgb) {}
            public void setFont(Font font) {}
            public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {}
            public void drawImage(Image image, int x, int y, int anchor) {}
            public void drawString(String line, int x, int y, int anchor) {
                drawn.append(line);
            }
        };
        game.paint(pages);
        Emulator.press(game, '0');
        game.paint(pages);
        assertEquals(12, state());
        // The two paints together must draw the state 12 message exactly, with no other text.
        assertEquals(Emulator.get(game, "message"), drawn.toString());
    }

    @Test
    public void gameOverOffersTheLevelAgainOrTheMenu() throws Exception {
        // Zero time leads to state 7, and SELECT then restarts level 1 with a fresh clock and its
        // banner.
        Emulator.set(game, "timeLeft", 0);
        Emulator.waitFor(() -> state() == 7);
        Emulator.press(game, SELECT);
        assertEquals(1, stock("level"));
        assertTrue(stock("timeLeft") > 90);
        Emulator.waitFor(() -> state() == 3);
        Emulator.press(game, '0');

        stillBoard();
        // Two single tiles of different types and no shuffles leave no move, which the running
        // timer turns into game over.
        put(3, 3, 1);
        put(9, 9, 2);
        Emulator.set(game, "shuffles", (short) 0);
        game.startTimer();
        Emulator.waitFor(() -> state() == 7);
        assertTrue(((String) Emulator.get(game, "message")).indexOf("游戏结束") > -1);
        Emulator.press(game, BACK);
        assertNull(main.gameScreen);
        assertTrue(main.menuScreen != null);
    }

    @Test
    public void quitAsksThenPlaysOnOrLeaves() throws Exception {
        // BACK first asks in state 5; '0' resumes play, and SELECT leaves and drops the game
        // screen.
        Emulator.press(game, BACK);
        Emulator.waitFor(() -> state() == 5);
        Emulator.press(game, '0');
        assertEquals(1, state());
        Emulator.press(game, BACK);
        Emulator.waitFor(() -> state() == 5);
        Emulator.press(game, SELECT);
        assertNull(main.gameScreen);
    }

    @Test
    public void canConnectFollowsClearPathsOfAtMostTwoTurns() throws Exception {
        stillBoard();
        // The first case is a straight line in an empty column. From (2, 2), with (2, 3) blocked,
        // the path runs along row 2 and then down to (6, 8): one turn. From (10, 12) to (14, 12)
        // it passes the tile at (12, 12) by row 11 or 13: two turns. The last two cases are
        // different types and a tile walled in on four sides.
        put(20, 4, 2);
        put(20, 7, 2);
        assertTrue(game.canConnect(20, 4, 20, 7));
        put(2, 2, 1);
        put(2, 3, 9);
        put(6, 8, 1);
        assertTrue(game.canConnect(2, 2, 6, 8));
        put(10, 12, 3);
        put(12, 12, 8);
        put(14, 12, 3);
        assertTrue(game.canConnect(10, 12, 14, 12));
        assertFalse(game.canConnect(2, 2, 20, 4));
        enclose();
        assertFalse(game.canConnect(25, 5, 25, 15));
    }

    /** Type 4 at (25, 5) and, walled in by single tiles, at (25, 15). */
    private void enclose() {
        put(25, 5, 4);
        put(25, 15, 4);
        put(24, 15, 5);
        put(26, 15, 6);
        put(25, 14, 7);
        put(25, 16, 10);
    }

    @Test
    public void removePairScoresTimesRewardsMarksOrOnlyTests() throws Exception {
        stillBoard();
        // Stocks start at 3, and the pairs of types 5, 20, 21 and 23 leave shuffles, bombs, rocks
        // and hammers at 4 each. Each pair also adds a point and a second, so the score reaches 4
        // and the time goes from 50 to 54.
        int[] types = {5, 20, 21, 23, 6};
        for (int i = 0; i < types.length; i++) {
            put(1, 1 + 2 * i, types[i]);
            put(2, 1 + 2 * i, types[i]);
        }
        Emulator.set(game, "timeLeft", 50);
        for (int i = 0; i < 4; i++) {
            assertTrue(game.removePair(1, 1 + 2 * i, 2, 1 + 2 * i, 0));
            assertEquals(0, tiles[1 + 2 * i][1]);
        }
        assertEquals(4, stock("score"));
        assertEquals(54, stock("timeLeft"));
        assertEquals(4, stock("shuffles"));
        assertEquals(4, stock("bombs"));
        assertEquals(4, stock("rocks"));
        assertEquals(4, stock("hammers"));
        // The last argument picks the action: 2 only tests and leaves type 6 in place, 1 marks
        // both tiles by negating them, and 0 removes them. A marked pair still joins, and at zero
        // time the removal still counts, ending at a score of 6.
        assertTrue(game.removePair(1, 9, 2, 9, 2));
        assertEquals(6, tiles[9][1]);
        assertTrue(game.removePair(1, 9, 2, 9, 1));
        assertEquals(-6, tiles[9][1]);
        assertEquals(-6, tiles[9][2]);
        Emulator.set(game, "timeLeft", 0);
        assertTrue(game.removePair(1, 9, 2, 9, 0));
        assertEquals(6, stock("score"));
    }

    @Test
    public void hasPathTestsMarksAndRemovesTheFirstJoinablePair() throws Exception {
        stillBoard();
        enclose();
        put(3, 9, 2);
        put(5, 9, 2);
        // hasPath uses the same codes. Code 1 marks the first joinable pair, here (3, 9) with (5,
        // 9), and leaves the walled type 4 pair unmarked; code 0 then removes that pair. Only the
        // walled pair is left, so the final test fails.
        assertTrue(game.hasPath(2));
        assertEquals(2, tiles[9][3]);
        assertTrue(game.hasPath(1));
        assertEquals(-2, tiles[9][3]);
        assertEquals(4, tiles[5][25]);
        assertTrue(game.hasPath(0));
        assertEquals(0, tiles[9][5]);
        assertFalse(game.hasPath(2));
    }

    @Test
    public void addItemsCapsStockAtNineAndTimeAtAHundred() throws Exception {
        Emulator.set(game, "timeLeft", 90);
        // Stocks are capped at 9 and time at 100. So 3 + 7 and 3 + 6 both give 9, 3 + 5 gives 8, 3
        // + 1 gives 4, and 90 + 20 gives 100.
        game.addItems((short) 7, (short) 6, (short) 5, (short) 1, 20);
        assertEquals(9, stock("bombs"));
        assertEquals(9, stock("shuffles"));
        assertEquals(8, stock("hammers"));
        assertEquals(4, stock("rocks"));
        assertEquals(100, stock("timeLeft"));
    }

    @Test
    public void boardsLayEveryTypeInPairsInsideTheLanes() throws Exception {
        game.stopTimer();
        // Each entry is a level and a difficulty. Every laid board must hold each type an even
        // number of times, with index 0 for empty cells skipped, keep the lanes empty and offer a
        // joinable pair.
        int[][] levels = {{1, 0}, {12, 3}, {40, 0}};
        for (int[] level : levels) {
            Emulator.set(game, "level", level[0]);
            Emulator.set(game, "difficulty", level[1]);
            game.newLevel();
            tiles = (short[][]) Emulator.get(game, "tiles");
            int[] count = census();
            for (int t = 1; t < count.length; t++) {
                assertEquals(0, count[t] % 2);
            }
            assertLanesEmpty();
            assertTrue(game.hasPath(2));
        }
    }

    @Test
    public void patternsKeepTheTilesInTheCursorsRows() throws Exception {
        game.stopTimer();
        for (int pattern = 1; pattern <= 6; pattern++) {
            game.newLevel();
            tiles = (short[][]) Emulator.get(game, "tiles");
            int[] before = census();
            // Patterns 1 to 6 only move tiles: the type counts and the empty lanes stay as they
            // were.
            game.applyPattern(pattern);
            assertTrue(Arrays.equals(before, census()));
            assertLanesEmpty();
        }
    }

    @Test
    public void markedTileDrawsItsOwnPictureOnTheMarkedBackground() throws Exception {
        GameRenderer renderer = GameRenderer.getInstance();
        Image[] pieces = (Image[]) Emulator.get(renderer, "pieceImages");
        Image[] backgrounds = (Image[]) Emulator.get(renderer, "iconBackgrounds");
        Image[] coloured = new Image[pieces.length];
        for (int i = 0; i < coloured.length; i++) {
            // Piece image i becomes a solid grey of 0x010101 * (i + 1), so a tile 3 showing
            // 0x030303 draws piece image 2. The backgrounds become red, green and blue.
            coloured[i] = DirectUtils.createImage(8, 12, 0x010101 * (i + 1));
        }
        Image[] frames = {DirectUtils.createImage(12, 16, 0xff0000), DirectUtils.createImage(12, 16, 0xff00),
                DirectUtils.createImage(12, 16, 0xff)};
        try {
            Emulator.set(renderer, "pieceImages", coloured);
            Emulator.set(renderer, "iconBackgrounds", frames);
            // Marking must change only the background, to the blue third one, and leave the piece
            // picture as it is. The masks drop the alpha byte that getRGB returns.
            assertEquals(pixels(renderer, 3)[1], pixels(renderer, -3)[1]);
            assertEquals(0x030303, pixels(renderer, -3)[1] & 0xffffff);
            assertEquals(0xff, pixels(renderer, -3)[0] & 0xffffff);
            assertNotEquals(pixels(renderer, 3)[0], pixels(renderer, -3)[0]);
        } finally {
            Emulator.set(renderer, "pieceImages", pieces);
            Emulator.set(renderer, "iconBackgrounds", backgrounds);
        }
    }

    /** The background pixel and the piece pixel of a tile drawn at the origin. */
    private int[] pixels(GameRenderer renderer, int tile) {
        Image image = Image.createImage(12, 16);
        Graphics g = image.getGraphics();
        renderer.drawIcon(tile, 0, 0, false, g);
        int[] rgb = new int[2];
        // Pixel (0, 0) is read as the background into rgb[0], and pixel (1, 1) as the piece into
        // rgb[1].
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        image.getRGB(rgb, 1, 1, 1, 1, 1, 1);
        return rgb;
    }
}
