package com.renneren.ui.view.chat;

import android.view.ViewGroup;

import com.renneren.entity.ChatMessage;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.DRView;

/**
 * The chat of a service as a screen of its own, shown over the view it belongs to (owner), to
 * which its back arrow and back press return.
 */
public class ChatView extends com.renneren.ui.view.ChatView {

    private final DRView owner;

    public ChatView(DRActivity drActivity, ViewGroup parentView, DRView owner, ChatMessage.From from, int serviceId) {
        super(drActivity, parentView, null, from);
        this.owner = owner;
        setServiceId(serviceId);
    }

    @Override
    protected void close() {
        drActivity.dismissKeyBoard();
        drActivity.showView(owner, false, true, null);
    }

    @Override
    public boolean onBackPressed() {
        close();
        return false;
    }
}
