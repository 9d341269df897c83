package app.holder;

// Defers creating the shared instance until it is first requested.
final class SingletonHolder {
    /**
     * Class initialization runs once, so every caller gets this same instance.
     */
    static final Sentinel INSTANCE = new Sentinel(null);
}
