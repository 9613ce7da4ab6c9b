package com.renneren.ui.view;

import com.renneren.entity.ChatMessage;
import com.renneren.server.Communicator;
import com.renneren.settings.Strings;
import com.renneren.util.JSONSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * The chats kept by the server.
 */
public class ChatManager {

    public interface ChatDownloadCallback {
        void onChatsDownload(List<ChatMessage> chatMessages);
    }

    /**
     * The messages of a service's chat, in the order the server keeps them, handed to callback on
     * the main thread. The callback does not run when the server cannot be reached.
     */
    @SuppressWarnings("unchecked")
    public static void getChatMessages(int serviceId, final ChatDownloadCallback callback) {
        Communicator.sendGetRequest(Strings.CHAT_GET_MESSAGES, "?serviceId=" + serviceId, (success, result) -> {
            List<ChatMessage> chatMessages = success ? JSONSerializer.toObject(result, ArrayList.class) : null;
            if (chatMessages != null)
                callback.onChatsDownload(chatMessages);
        });
    }
}
