package standin;

/**
 * The stand-in's endpoints for issue 11: data update, push, reminders.
 */
final class Background {

    private Background() {
    }

    static void register() {
    }
}
