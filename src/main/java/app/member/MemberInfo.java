/*
 * Gson fills the three fields from the JSON keys name, mobile and email. The class has no setters,
 * so a key missing from the answer leaves its getter returning null.
 */
package app.member;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The member's name, mobile and email from the member-info query.
 */
public class MemberInfo {
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("mobile")
    private String mobile;
    @Expose
    @SerializedName("email")
    private String email;

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }
}
