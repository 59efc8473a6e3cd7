/* Chat SDK replacement: conversations and messages kept in this process. */
package com.easemob.chat;

import java.util.Hashtable;

/**
 * Keeps a conversation per peer. Sending a message adds it to the conversation with its
 * receiver and marks it sent.
 */
public class EMChatManager {

	private static final EMChatManager instance = new EMChatManager();

	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();

	public static EMChatManager getInstance() {
		return instance;
	}

	public synchronized EMConversation getConversation(String username) {
		EMConversation conversation = conversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation(username);
			conversations.put(username, conversation);
		}
		return conversation;
	}

	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		return new Hashtable<String, EMConversation>(conversations);
	}

	public synchronized boolean deleteConversation(String username) {
		return conversations.remove(username) != null;
	}

	public void sendMessage(EMMessage message) {
		getConversation(message.getTo()).addMessage(message);
		message.status = EMMessage.Status.SUCCESS;
	}
}
