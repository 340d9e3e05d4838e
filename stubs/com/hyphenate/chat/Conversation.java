// Stand-in for the customer-service chat SDK's conversation: the messages saved into it, in memory.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

    private final String mId;
    private final List<Message> mMessages = new ArrayList<>();

    Conversation(String id) {
        mId = id;
    }

    void addMessage(Message message) {
        mMessages.add(message);
    }

    public List<Message> getAllMessages() {
        return new ArrayList<>(mMessages);
    }

    public int unreadMessagesCount() {
        int count = 0;
        for (Message message : mMessages) {
            if (message.isUnread()) {
                count++;
            }
        }
        return count;
    }

    public void markAllMessagesAsRead() {
        for (Message message : mMessages) {
            message.setUnread(false);
        }
    }
}
