/*
 * Drives the menu screen of a running MIDlet with single key presses and reads the selection
 * through menuItems, selectedIndex and mode: 0 is the main menu, 2 help and 3 about. As the tests
 * reach them, start is the first item, level the second, options the third and help the fourth,
 * with about second to last and exit last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

public class MenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -6, BACK = -7;

    private Main main;
    private GameScreen2 menu;

    @Before
    public void openMenu() throws Exception {
        GameConfig.isMale = true;
        GameConfig.cheatEnabled = true;
        main = Emulator.midlet();
        main.showMenu((short) 0);
        menu = main.menuScreen;
    }

    private String item() throws Exception {
        return Emulator.item(menu);
    }

    @Test
    public void mainMenuBobsItsArrowsAndWrapsItsItems() throws Exception {
        assertEquals("开始游戏", item());
        int offset = Emulator.getInt(menu, "animationOffset");
        // The menu animates on its own, so the offset changes with no key pressed.
        Emulator.waitFor(() -> Emulator.getInt(menu, "animationOffset") != offset);
        // UP from the first item wraps to the last, and '8' wraps back. '8' moves down and '2' up,
        // so DOWN, '8', '2' ends on the second item.
        Emulator.press(menu, UP);
        assertEquals("退出", item());
        Emulator.press(menu, '8');
        assertEquals("开始游戏", item());
        Emulator.press(menu, DOWN, '8', '2');
        assertEquals("级别", item());
    }

    @Test
    public void helpScrollsWithinItsTextAndGoesBack() throws Exception {
        Emulator.press(menu, DOWN, DOWN, DOWN, '5');
        assertEquals(2, Emulator.getInt(menu, "mode"));
        int line = Emulator.getInt(menu, "lineHeight");
        // Each DOWN scrolls one lineHeight, and going up stops at 0. Going down stops at
        // helpText's length divided by 17 lines, so a 340 character text stops at 20 line heights.
        Emulator.press(menu, DOWN);
        assertEquals(line, Emulator.getInt(menu, "scrollOffset"));
        Emulator.press(menu, '2', UP);
        assertEquals(0, Emulator.getInt(menu, "scrollOffset"));
        for (int i = 0; i < 50; i++) {
            Emulator.press(menu, '8');
        }
        int lines = ((String) Emulator.get(menu, "helpText")).length() / 17;
        assertEquals(lines * line, Emulator.getInt(menu, "scrollOffset"));
        // BACK returns to mode 0 with the first item selected.
        Emulator.press(menu, BACK);
        assertEquals(0, Emulator.getInt(menu, "mode"));
        assertEquals("开始游戏", item());
    }

    @Test
    public void aboutShowsItsText() throws Exception {
        Emulator.press(menu, UP, UP, SELECT);
        assertEquals(3, Emulator.getInt(menu, "mode"));
        // The about page reuses helpText for its text.
        assertTrue(((String) Emulator.get(menu, "helpText")).indexOf("Version") > -1);
        Emulator.press(menu, BACK);
        assertEquals("开始游戏", item());
    }

    @Test
    public void optionsDoWhatTheirLabelsSay() throws Exception {
        Emulator.press(menu, DOWN, DOWN, '5');
        assertEquals("我是女生♀", item());
        // Each '5' flips the option, and the label then offers the other choice.
        Emulator.press(menu, '5');
        assertFalse(GameConfig.isMale);
        assertEquals("我是男生♂", item());
        Emulator.press(menu, '5');
        assertTrue(GameConfig.isMale);
        Emulator.press(menu, DOWN);
        assertEquals("作弊 关", item());
        Emulator.press(menu, '5');
        assertFalse(GameConfig.cheatEnabled);
        assertEquals("作弊 开", item());
        Emulator.press(menu, '5');
        assertTrue(GameConfig.cheatEnabled);
        Emulator.press(menu, DOWN);
        assertEquals("返回", item());
        Emulator.press(menu, '5');
        assertEquals("开始游戏", item());
    }

    @Test
    public void levelAndDifficultyChooseTheGameToStart() throws Exception {
        Emulator.press(menu, DOWN, '5');
        assertEquals("第[1]关", item());
        // The level stays at 1 going left, and '5' also steps it up, wrapping from 99 to 1: '5'
        // makes 2 and RIGHT makes 3.
        Emulator.press(menu, LEFT);
        assertEquals("第[1]关", item());
        Emulator.press(menu, '5', RIGHT);
        assertEquals("第[3]关", item());
        Emulator.press(menu, LEFT);
        assertEquals("第[2]关", item());
        for (int i = 2; i < 99; i++) {
            Emulator.press(menu, RIGHT);
        }
        assertEquals("第[99]关", item());
        Emulator.press(menu, '5');
        assertEquals("第[1]关", item());
        Emulator.press(menu, RIGHT, RIGHT, DOWN);
        assertEquals("难度 普通", item());
        // Each '5' steps the difficulty through a cycle of five names. Counting the first name
        // shown as 0, the seventh press lands on 2, which the started game receives as its
        // difficulty.
        String[] names = {"一般", "难", "超难", "不可能", "普通", "一般", "难"};
        for (int i = 0; i < names.length; i++) {
            Emulator.press(menu, '5');
            assertEquals("难度 " + names[i], item());
        }
        Emulator.press(menu, DOWN, '5', '5');
        assertEquals(3, Emulator.getInt(main.gameScreen, "level"));
        assertEquals(2, Emulator.getInt(main.gameScreen, "difficulty"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator.press(menu, UP, '5');
        // Main is no longer current, so Emulator.midlet relaunches the runner for any later test.
        Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Main));
    }
}
