/*
 * Holds one key and one value, set by the constructor and read back through two getters; no
 * encoding is done here.
 */
package veldedex.seven.common.nec.model.pojo;

/**
 * One key=value pair of a form body.
 */
public class Parameter {

    private String key;
    private String value;

    public Parameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
