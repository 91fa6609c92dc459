package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Stand-in for the host platform's message center: keeps a copy of each message sent. */
public final class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo info) {
        SENT.add(info.clone());
        return (long) SENT.size();
    }

    /** Host side: the messages sent so far. */
    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
