/*
 * Shows a pending service's type, cost, pickup address, client name and tip, and offers buttons to
 * start the service or open a chat. setService fills the labels, leaving a label empty when its
 * amount is zero or its text is null, and wires both buttons. onClick forwards the start tap to
 * the registered listener and the chat tap to the ChatOperator given at construction.
 */
package com.renneren.taxi.ui.view.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renneren.entity.Service;
import com.renneren.taxi.R;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.ChatView;
import com.renneren.ui.view.DRView;

public class ServiceInfoCardView extends DRView implements View.OnClickListener {

    public interface ServiceInfoCardViewListener {

        public void onStartServiceButtonClick();

    }

    private Service service;
    private ServiceInfoCardViewListener serviceInfoCardViewListener;

    /**
     * May be null, in which case the chat button does nothing.
     */
    private ChatView.ChatOperator chatOperator;

    public ServiceInfoCardView(DRActivity drActivity, ViewGroup parentView, Service service, ChatView.ChatOperator chatOperator) {
        super(drActivity, parentView, R.layout.service_info_card_view);

        this.chatOperator = chatOperator;

        setService(service);
    }

    public void setService(Service service) {
        this.service = service;

        // Only BASIC services are split further, with plus tested before premium, so a service
        // flagged as both shows PLUS; any other type shows LUJO.
        if (Service.Type.BASIC.equals(service.getType())) {
            if (service.isPlus()) {
                ((TextView) view.findViewById(R.id.type_text_view)).setText("PLUS");
            } else if (service.isPremium()) {
                ((TextView) view.findViewById(R.id.type_text_view)).setText("PREMIUM");
            } else {
                ((TextView) view.findViewById(R.id.type_text_view)).setText("NORMAL");
            }
        } else {
            ((TextView) view.findViewById(R.id.type_text_view)).setText("LUJO");
        }

        ((TextView) view.findViewById(R.id.cost_text_view)).setText(service.getCost() != 0 ? ("$" + service.getCost()) : "");
        ((TextView) view.findViewById(R.id.address_text_view)).setText(service.getOriginAddress() != null ? service.getOriginAddress() : "");

        ((TextView) view.findViewById(R.id.client_name_text_view)).setText(service.getClientName() != null ? service.getClientName() : "");

        ((TextView) view.findViewById(R.id.tip_text_view)).setText(service.getTip() != 0 ? "Propina\n" + "$" + service.getTip() : "");


        // setOnClickListener replaces the previous listener instead of adding one, so calling
        // setService again does not stack click handlers.
        view.findViewById(R.id.start_service_button).setOnClickListener(this);
        view.findViewById(R.id.chat_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_service_button:
                // With no listener registered, the start tap is ignored; the card itself changes
                // no state.
                if (serviceInfoCardViewListener != null) {
                    serviceInfoCardViewListener.onStartServiceButtonClick();
                }
                break;
            case R.id.chat_button:
                if (chatOperator != null) {
                    chatOperator.open();
                }
                break;
        }
    }

    public Service getService() {
        return service;
    }

    public ServiceInfoCardViewListener getServiceInfoCardViewListener() {
        return serviceInfoCardViewListener;
    }

    public void setServiceInfoCardViewListener(ServiceInfoCardViewListener serviceInfoCardViewListener) {
        this.serviceInfoCardViewListener = serviceInfoCardViewListener;
    }
}
