/*
 * Gson-mapped answer holding only the "gid" string, which is null if the key is missing.
 */
package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The GID query's answer.
 */
public class GidResponse {
    @Expose
    @SerializedName("gid")
    private String gid;

    public String getGid() {
        return gid;
    }
}
