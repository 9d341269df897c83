package app.member;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The quick-login query's answer: the biometric id and the member it is bound to.
 */
public class BiometricResult {
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("mid")
    private String mid;

    public String getId() {
        return id;
    }

    public String getMid() {
        return mid;
    }
}
