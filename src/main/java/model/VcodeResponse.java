/*
 * Gson-mapped answer whose "vcode" value lands in pMobile and is read by getPMobile; it is null if
 * the key is absent.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The Vcode query's answer.
 */
public class VcodeResponse {
    @Expose
    @SerializedName("vcode")
    private String pMobile;

    public String getPMobile() {
        return pMobile;
    }
}
