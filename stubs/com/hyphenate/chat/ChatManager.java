// Stand-in for the customer-service chat SDK's chat manager: one in-memory conversation per user and service number, and the enterprise welcome text.
package com.hyphenate.chat;

import com.hyphenate.helpdesk.callback.ValueCallBack;

import java.util.HashMap;
import java.util.Map;

public class ChatManager {

    /** The welcome text an enterprise sets up on the chat service. */
    static final String ENTERPRISE_WELCOME = "您好，欢迎咨询！请问有什么可以帮您？";

    private final ChatClient mClient;
    private final Map<String, Conversation> mConversations = new HashMap<>();

    ChatManager(ChatClient client) {
        mClient = client;
    }

    public Conversation getConversation(String username) {
        String key = mClient.currentUser() + "/" + username;
        Conversation conversation = mConversations.get(key);
        if (conversation == null) {
            conversation = new Conversation(username);
            mConversations.put(key, conversation);
        }
        return conversation;
    }

    public void saveMessage(Message message) {
        getConversation(message.conversationId()).addMessage(message);
    }

    /**
     * Agent sessions are not rebuilt, so there is never an open one: the answer is "".
     */
    public void getCurrentSessionId(String toChatUsername, ValueCallBack<String> callback) {
        callback.onSuccess("");
    }

    public void getEnterpriseWelcome(ValueCallBack<String> callback) {
        callback.onSuccess(ENTERPRISE_WELCOME);
    }

    /**
     * Binds the chat screen's conversation to an agent session; agent sessions are not rebuilt.
     */
    public void bindChat(String toChatUsername) {
    }
}
