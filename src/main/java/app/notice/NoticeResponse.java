package app.notice;

import F3.c_2;

import java.util.ArrayList;
import java.util.List;

public class NoticeResponse {
    @c_2("msg_ver")
    @F3.a_2
    public String version;

    @c_2("msg_info")
    @F3.a_2
    public List<NoticeMessage> messages;

    /**
     * Starts empty, so a response that is not parsed yields no messages.
     */
    public NoticeResponse() {
        this.messages = new ArrayList<>();
    }
}
