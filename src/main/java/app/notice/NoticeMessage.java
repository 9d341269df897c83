package app.notice;

import com.google.gson.annotations.SerializedName;

class NoticeMessage {
    @SerializedName("version")
    @F3.a_2
    public String version;

    @SerializedName("source")
    @F3.a_2
    public String source;

    @SerializedName("msg_id")
    @F3.a_2
    public String messageId;

    @SerializedName("msg_type")
    @F3.a_2
    public String type;

    @SerializedName("msg_content")
    @F3.a_2
    public String content;

    /**
     * NoticeManager parses both times with the pattern yyyyMMddHHmmss, fourteen digits.
     */
    @SerializedName("msg_start_datetime")
    @F3.a_2
    public String startTime;

    @SerializedName("msg_end_datetime")
    @F3.a_2
    public String endTime;
}
