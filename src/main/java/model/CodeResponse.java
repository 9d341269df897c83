package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The auth page's redirect value: the auth code.
 */
public class CodeResponse {
    @Expose
    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }
}
