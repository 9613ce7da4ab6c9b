package com.renneren.ui.view;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renneren.entity.Service;
import com.renneren.ui.DRActivity;

/**
 * Over its container, the cancellation reasons of one side of a service to choose from; the chosen
 * one goes to the completion. Tapping outside the list, or "Volver", closes it without a choice.
 */
public class CancellationReasonChooserView extends DRView {

    public interface CancellationReasonChooserCompletion {
        void completion(Service.CancellationReason reason);
    }

    /**
     * Who cancels, and the reasons that side can give.
     */
    public enum Type {
        DRIVER(Service.CancellationReason.CLIENT_DOES_NOT_RESPOND, Service.CancellationReason.WRONG_ADDRESS,
                Service.CancellationReason.MECHANICAL_FAILURES, Service.CancellationReason.HARD_TRAFFIC);

        private final Service.CancellationReason[] reasons;

        Type(Service.CancellationReason... reasons) {
            this.reasons = reasons;
        }
    }

    /**
     * owner is the view this one opens over; it stays as it is.
     */
    public CancellationReasonChooserView(DRActivity drActivity, ViewGroup parentView, DRView owner, Type type,
                                         final CancellationReasonChooserCompletion completion) {
        super(drActivity, parentView, new FrameLayout(drActivity));
        view.setBackgroundColor(0x99000000);
        view.setOnClickListener(v -> quit(false, null));

        int padding = Views.dp(drActivity, 16);
        LinearLayout list = new LinearLayout(drActivity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        list.setPadding(padding, padding, padding, padding);
        list.setClickable(true);
        list.setElevation(padding / 2f);

        TextView title = new TextView(drActivity);
        title.setText("¿Por qué cancelas el servicio?");
        title.setTextSize(18);
        title.setPadding(0, 0, 0, padding);
        list.addView(title);

        for (final Service.CancellationReason reason : type.reasons) {
            Button button = new Button(drActivity);
            button.setText(reason.getName());
            button.setOnClickListener(v -> {
                quit(false, null);
                completion.completion(reason);
            });
            list.addView(button);
        }

        Button back = new Button(drActivity);
        back.setText("Volver");
        back.setOnClickListener(v -> quit(false, null));
        list.addView(back);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.setMargins(padding, padding, padding, padding);
        ((FrameLayout) view).addView(list, params);
    }
}
