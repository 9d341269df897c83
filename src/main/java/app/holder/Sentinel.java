package app.holder;

public final class Sentinel {

    /**
     * The bytes argument is never read; the holder passes null.
     */
    Sentinel(byte[] bytes) {
    }

    public static Sentinel getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // There is never a default value.
    public final Payload getDefault() {
        return null;
    }

}
