// Stand-in for the customer-service chat SDK's message: a received text message with its sender, body, time, status and id.
package com.hyphenate.chat;

public class Message {

    public enum Type {
        TXT
    }

    public enum Status {
        SUCCESS
    }

    private final Type mType;
    private String mFrom;
    private EMTextMessageBody mBody;
    private long mMessageTime;
    private Status mStatus;
    private String mMsgId;
    private boolean mUnread = true;

    private Message(Type type) {
        mType = type;
    }

    public static Message createReceiveMessage(Type type) {
        return new Message(type);
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    /**
     * A received message belongs to the conversation with its sender.
     */
    String conversationId() {
        return mFrom;
    }

    public void addBody(EMTextMessageBody body) {
        mBody = body;
    }

    public EMTextMessageBody getBody() {
        return mBody;
    }

    public void setMessageTime(long messageTime) {
        mMessageTime = messageTime;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public void setMsgId(String msgId) {
        mMsgId = msgId;
    }

    public String messageId() {
        return mMsgId;
    }

    boolean isUnread() {
        return mUnread;
    }

    void setUnread(boolean unread) {
        mUnread = unread;
    }
}
