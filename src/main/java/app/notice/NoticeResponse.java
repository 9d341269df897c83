/*
 * Gson target for the notice payload: a format version plus the message list.
 */
package app.notice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NoticeResponse {
    @SerializedName("msg_ver")
    @Expose
    public String version;

    @SerializedName("msg_info")
    @Expose
    public List<NoticeMessage> messages;

    public NoticeResponse() {
        // Starts as an empty list, so a failed fetch, which skips parsing, iterates over no
        // messages.
        this.messages = new ArrayList<>();
    }
}
