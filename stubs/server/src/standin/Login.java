package standin;

/**
 * The stand-in's endpoints for issue 4: member web login, biometric quick login, in-app browser.
 */
final class Login {

    private Login() {
    }

    static void register() {
    }
}
