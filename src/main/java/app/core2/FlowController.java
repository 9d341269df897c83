package app.core2;

/**
 * Holds the one feature a deep link or push asked for until the screen that serves it acts on it.
 */
public class FlowController {
    private static FlowController instance;
    private String pendingAction = "";

    public static synchronized FlowController getInstance() {
        if (instance == null) {
            instance = new FlowController();
        }
        return instance;
    }

    /**
     * The pending feature id, or "" when there is none; never null.
     */
    public String getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(String action) {
        pendingAction = action == null ? "" : action;
    }

    public void reset() {
        pendingAction = "";
    }
}
