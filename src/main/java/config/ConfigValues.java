/*
 * Static facade for configuration values: each getter forwards its arguments unchanged to
 * ConfigReader or TypedConfigReader and returns their result. The Ext variants also pass flags and
 * a context object.
 */
package config;

public final class ConfigValues {

    /**
     * Takes no key; the version code comes from ConfigReader.readIntValue alone.
     */
    public static final int getAppVersionCode() { return ConfigReader.readIntValue(); }

    public static final int getIntConfig(String key, int def, int lo, int hi) {
        return TypedConfigReader.readInt(key, def, lo, hi);
    }
    public static final long getLongConfig(String key, long def, long lo, long hi) {
        return TypedConfigReader.readLong(key, def, lo, hi);
    }
    /**
     * Unlike getStringConfigWithDefault, this goes to ConfigReader and takes no fallback value.
     */
    public static final String getStringConfig(String key) { return ConfigReader.readStringValue(key); }
    public static final String getStringConfigWithDefault(String key, String def) {
        return TypedConfigReader.readString(key, def);
    }
    public static final boolean getBooleanConfig(String key, boolean def) {
        return TypedConfigReader.readBoolean(key, def);
    }

    public static int getIntConfigExt(String key, int def, int lo, int hi, int flags, Object ctx) {
        return TypedConfigReader.readIntExt(key, def, lo, hi, flags, ctx);
    }
    public static long getLongConfigExt(String key, long def, long lo, long hi, int flags, Object ctx) {
        return TypedConfigReader.readLongExt(key, def, lo, hi, flags, ctx);
    }
}
