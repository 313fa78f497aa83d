/**
 * A lazily created singleton that writes messages to standard output. warn adds the prefix "[warn]
 * - " and uses level 2. Levels 0 to 2, level 4 and any unknown level print a whole line, while
 * level 3 prints without a line break.
 */
final public class Logger {

    public static Logger instance = null;

    final public static Logger getInstance() {
        if (Logger.instance == null) {
            Logger.instance = new Logger();
        }
        return Logger.instance;
    }

    final public void warn(final String message) {
        log("[warn] - " + message, 2);
    }

    final private void log(final String s, final int level) {
        switch (level) {
            case 0:
                printLine(s);
                break;
            case 1:
                printLine(s);
                break;
            case 2:
                printLine(s);
                break;
            case 3:
                System.out.print(s);
                break;
            case 4:
                System.out.println(s);
                break;
            default:
                System.out.println(s);
                break;
        }
    }

    final private void printLine(String s) {
        System.out.println(s);
    }
}
