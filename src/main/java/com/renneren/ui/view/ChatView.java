/*
 * Builds a vertical screen in code: a toolbar whose back action asks the operator to close, a
 * scrolling column of message bubbles, and an input row with a send button. Messages come in
 * through loadChatMessages, which replaces them all, or through didReceiveChatMessage, which
 * appends one. Both go through addMessage, which places each bubble by comparing its sender with
 * this view's side, and then scroll once layout is done. A sent message appears only after the
 * server answers "1". The unread counter is kept here but only changed by callers.
 */
package com.renneren.ui.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renneren.entity.ChatMessage;
import com.renneren.server.Communicator;
import com.renneren.settings.Strings;
import com.renneren.ui.DRActivity;

import java.util.List;

/**
 * The chat of a service: its messages, those of this side (from) on the right, and a field to send
 * one. The operator opens and closes it in its container; it also counts the messages not read
 * yet.
 */
public class ChatView extends DRView {

    public interface ChatOperator {
        void open();

        void close();
    }

    private final ChatOperator chatOperator;
    /**
     * The side this device writes as; its messages go on the right in green.
     */
    private final ChatMessage.From from;
    private final ScrollView scrollView;
    private final LinearLayout messagesLayout;
    private final EditText messageEditText;
    /**
     * Until setServiceId is called this is 0, and sent messages carry that id.
     */
    private int serviceId;
    /**
     * Only changed through the add and reset methods below; receiving a message in this class does
     * not change it.
     */
    private int unreadMessagesCount;

    public ChatView(DRActivity drActivity, ViewGroup parentView, ChatOperator chatOperator, ChatMessage.From from) {
        super(drActivity, parentView, new LinearLayout(drActivity));
        this.chatOperator = chatOperator;
        this.from = from;

        int padding = Views.dp(drActivity, 8);
        LinearLayout layout = (LinearLayout) view;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFECE5DD);
        // Clickable so taps on the chat do not fall through to the views under it.
        layout.setClickable(true);
        layout.addView(Views.toolbar(drActivity, "DigiChat", v -> close()));

        scrollView = new ScrollView(drActivity);
        messagesLayout = new LinearLayout(drActivity);
        messagesLayout.setOrientation(LinearLayout.VERTICAL);
        messagesLayout.setPadding(padding, padding, padding, padding);
        scrollView.addView(messagesLayout);
        // Height 0 with weight 1 gives the list all the space that the toolbar and input row
        // leave.
        layout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputLayout = new LinearLayout(drActivity);
        inputLayout.setGravity(Gravity.CENTER_VERTICAL);
        inputLayout.setBackgroundColor(Color.WHITE);
        inputLayout.setPadding(padding, 0, padding, 0);
        messageEditText = new EditText(drActivity);
        messageEditText.setHint("Escribe un mensaje");
        // Weight 1 lets the field fill the row beside the send button.
        inputLayout.addView(messageEditText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button sendButton = new Button(drActivity);
        sendButton.setText("Enviar");
        sendButton.setOnClickListener(v -> sendMessage());
        inputLayout.addView(sendButton);
        layout.addView(inputLayout);
    }

    /**
     * The bar's back arrow: the operator takes the chat away.
     */
    protected void close() {
        chatOperator.close();
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public void showNoAnimation() {
        show(false, null);
    }

    public void setMessageEditTextFocusable(boolean focusable) {
        messageEditText.setFocusable(focusable);
        // Touch-mode focus is set as well, since without it a tap would not focus the field.
        messageEditText.setFocusableInTouchMode(focusable);
    }

    /**
     * The chat's history, in place of the messages shown.
     */
    public void loadChatMessages(List<ChatMessage> chatMessages) {
        // Clears first, so loading the same history again does not duplicate bubbles.
        messagesLayout.removeAllViews();
        for (ChatMessage chatMessage : chatMessages)
            addMessage(chatMessage);
        scrollDown();
    }

    /**
     * A message that has just arrived; animated scrolls to it smoothly.
     */
    public void didReceiveChatMessage(ChatMessage chatMessage, boolean animated) {
        addMessage(chatMessage);
        scroll(animated);
    }

    public void addUnreadMessageCount() {
        unreadMessagesCount++;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    public void resetUnreadMessagesCount() {
        unreadMessagesCount = 0;
    }

    /**
     * Shows the last message.
     */
    public void scrollDown() {
        scroll(false);
    }

    private void scroll(final boolean animated) {
        // Posted, so the messages just added are laid out first.
        scrollView.post(() -> {
            // Scrolling to the content's full height is clamped to the bottom edge, which puts the
            // last message in view.
            if (animated)
                scrollView.smoothScrollTo(0, messagesLayout.getHeight());
            else
                scrollView.scrollTo(0, messagesLayout.getHeight());
        });
    }

    private void addMessage(ChatMessage chatMessage) {
        // equals is called on from, so a message with a null sender shows as the other side.
        boolean own = from.equals(chatMessage.getFrom());
        int padding = Views.dp(drActivity, 8);

        TextView bubble = new TextView(drActivity);
        bubble.setText(chatMessage.getMessage());
        bubble.setTextColor(Color.BLACK);
        // The side padding is 1.5 times the vertical padding: 12 dp against 8 dp.
        bubble.setPadding(padding * 3 / 2, padding, padding * 3 / 2, padding);
        // The 260 dp width cap makes long messages wrap instead of spanning the screen.
        bubble.setMaxWidth(Views.dp(drActivity, 260));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(padding);
        background.setColor(own ? 0xFFDCF8C6 : Color.WHITE);
        bubble.setBackground(background);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = own ? Gravity.END : Gravity.START;
        params.topMargin = padding / 2;
        messagesLayout.addView(bubble, params);
    }

    /**
     * Sends the text written, as a message of this side; it joins the chat once the server has it.
     */
    private void sendMessage() {
        // Trimmed, so input of only spaces sends nothing and the field is kept as typed.
        String text = messageEditText.getText().toString().trim();
        if (text.isEmpty())
            return;

        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.setServiceId(serviceId);
        chatMessage.setFrom(from);
        chatMessage.setMessage(text);
        // Stamped with the device clock at the moment of sending.
        chatMessage.setCreationTime(System.currentTimeMillis());

        Communicator.sendPostRequest(Strings.CHAT_SEND_MESSAGE, chatMessage.toString(), true, (success, result) -> {
            // Any result other than "1" shows the alert and keeps the typed text for another try.
            if ("1".equals(result)) {
                messageEditText.setText("");
                // The field is cleared only on success, and the message is appended with a smooth
                // scroll.
                didReceiveChatMessage(chatMessage, true);
            } else {
                drActivity.uiManager.showAlert("Error", "No ha sido posible enviar el mensaje, intenta nuevamente.");
            }
        });
    }
}
