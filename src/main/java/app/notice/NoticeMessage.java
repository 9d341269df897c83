/*
 * Gson-mapped entry of the notice list; the SerializedName annotations give the JSON keys. Every
 * field is a String, including the start and end times that NoticeManager parses with
 * yyyyMMddHHmmss.
 */
package app.notice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.google.gson.annotations.SerializedName;

class NoticeMessage {
    @SerializedName("version")
    @Expose
    public String version;

    @SerializedName("source")
    @Expose
    public String source;

    @SerializedName("msg_id")
    @Expose
    public String messageId;

    @SerializedName("msg_type")
    @Expose
    public String type;

    @SerializedName("msg_content")
    @Expose
    public String content;

    @SerializedName("msg_start_datetime")
    @Expose
    public String startTime;

    @SerializedName("msg_end_datetime")
    @Expose
    public String endTime;
}
