package app.notice;

import F3.c_2;

class NoticeMessage {
    @c_2("version")
    @F3.a_2
    public String version;

    @c_2("source")
    @F3.a_2
    public String source;

    @c_2("msg_id")
    @F3.a_2
    public String messageId;

    @c_2("msg_type")
    @F3.a_2
    public String type;

    @c_2("msg_content")
    @F3.a_2
    public String content;

    /**
     * NoticeManager parses both times with the pattern yyyyMMddHHmmss, fourteen digits.
     */
    @c_2("msg_start_datetime")
    @F3.a_2
    public String startTime;

    @c_2("msg_end_datetime")
    @F3.a_2
    public String endTime;
}
