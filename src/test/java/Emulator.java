/*
 * Launches the game MIDlet in MicroEmulator's headless runner unless it is already the current
 * MIDlet. It then lets tests poll for a condition, read and write private fields by reflection,
 * and send keys to the two screens. Tests call midlet first, and the other helpers work on objects
 * reached through it.
 */
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet as the emulator does, in MicroEmulator's headless runner, and
 * reaches the screens' private state.
 */
final class Emulator {

    /** The running Main; the runner starts it anew once it has exited. */
    static Main midlet() throws Exception {
        // This is also true after a test has ended the MIDlet, so the next caller gets a fresh
        // one.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof Main)) {
            Headless.main(new String[]{"--usesystemclassloader", "Main"});
            // Waiting for menuScreen as well lets callers use it at once.
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Main
                    && ((Main) MIDletBridge.getCurrentMIDlet()).menuScreen != null);
        }
        return (Main) MIDletBridge.getCurrentMIDlet();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // 100 polls of 50 ms make the five seconds named in the failure message.
        for (int i = 0; i < 100; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited 5 s in vain");
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static int getInt(Object target, String name) throws Exception {
        // Going through Number lets short fields such as shuffles be read as an int.
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so inherited fields are not
        // found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The item that menu modes 0 and 1 show. */
    static String item(GameScreen2 menu) throws Exception {
        return ((String[]) get(menu, "menuItems"))[getInt(menu, "selectedIndex")];
    }

    static void press(GameScreen2 menu, int... keys) {
        for (int key : keys) {
            menu.keyPressed(key);
        }
    }

    /**
     * Each key is released again, because a key held on the game screen keeps repeating its move.
     */
    static void press(GameScreen game, int... keys) {
        for (int key : keys) {
            game.keyPressed(key);
            game.keyReleased(key);
        }
    }
}
