/*
 * Starts level 1 from the first menu item, waits for the display to show the game, and checks the
 * board offers a joinable pair. It then pauses and resumes the MIDlet through MIDletAccess and
 * expects the same game screen still current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void menuStartsLevelOneWithAJoinablePair() throws Exception {
        Main main = Emulator.midlet();
        main.showMenu((short) 0);
        assertEquals("开始游戏", Emulator.item(main.menuScreen));
        Emulator.press(main.menuScreen, '5');
        GameScreen game = main.gameScreen;
        Emulator.waitFor(() -> main.display.getCurrent() == game);
        assertEquals(1, Emulator.getInt(game, "level"));
        game.stopTimer();
        assertTrue(game.hasPath(2));

        MIDletAccess system = MIDletBridge.getMIDletAccess(main);
        system.pauseApp();
        system.startApp();
        assertEquals(game, main.gameScreen);
        assertEquals(game, main.display.getCurrent());
    }
}
