/*
 * Renders one service as a card inflated into this FrameLayout and turns its taps into
 * OnItemClickListener calls. A view is ready only after setService fills its fields.
 * ServiceAdapter creates one view per service, registers itself as listener and calls
 * changeButtonBackground to flash a new entry. Taps on the card itself, the discard button and the
 * confirm button all reach onClick, which tells them apart by source.
 */
package com.renneren.taxi.ui.view.status;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renneren.entity.Service;
import com.renneren.taxi.MainActivity;
import com.renneren.taxi.R;
import com.renneren.ui.DRActivity;

public class ServiceItemView extends FrameLayout implements View.OnClickListener {

    private Service service;
    private DRActivity drActivity;
    private OnItemClickListener onItemClickListener;
    private CardView cardView;
    private int maxHeight;
    private int minHeight;

    public ServiceItemView(Context context) {
        super(context);
        init();
    }

    public ServiceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ServiceItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Every constructor ends here. The layout is inflated with this view as its parent, so
     * findViewById reaches its parts directly. The click listener set on this view is what lets
     * onClick see v == this.
     */
    private void init() {
        inflate(getContext(), R.layout.view_status_service_item, this);
        cardView = (CardView) findViewById(R.id.card_view);
        setOnClickListener(this);
    }

    /**
     * Must run before the view is shown or tapped, because getService returns null until then and
     * the listener callbacks pass this view on. Zero cost and zero tip, and null text fields, are
     * shown as empty text rather than '$0' or 'null'.
     */
    public void setService(DRActivity drActivity, Service service) {
        this.drActivity = drActivity;
        this.service = service;

        minHeight = (int) drActivity.getResources().getDimension(R.dimen.service_item_view_min_height);
        maxHeight = (int) drActivity.getResources().getDimension(R.dimen.service_item_view_max_height);

        // Only BASIC services get a label. PLUS takes priority, PREMIUM needs both a premium taxi
        // and a premium service, and otherwise the label is NORMAL. BASIC services also hide the
        // destination block.
        if (Service.Type.BASIC.equals(service.getType())) {
            if (service.isPlus()) {
                ((TextView) findViewById(R.id.type_text_view)).setText("PLUS");
            } else if (MainActivity.taxi.isPremium() && service.isPremium()) {
                ((TextView) findViewById(R.id.type_text_view)).setText("PREMIUM");
            } else {
                ((TextView) findViewById(R.id.type_text_view)).setText("NORMAL");
            }
            findViewById(R.id.destination_container).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.type_text_view)).setText("");
        }

        ((TextView) findViewById(R.id.cost_text_view)).setText((service.getCost() != 0) ? "$" + service.getCost() : "");
        ((TextView) findViewById(R.id.origin_address_text_view)).setText((service.getOriginAddress() != null) ? service.getOriginAddress() : "");
        ((TextView) findViewById(R.id.destination_address_text_view)).setText((service.getDestinationAddress() != null) ? service.getDestinationAddress() : "");
        ((TextView) findViewById(R.id.client_name_text_view)).setText((service.getClientName() != null) ? service.getClientName() : "");
        ((TextView) findViewById(R.id.tip_text_view)).setText((service.getTip() != 0) ? "Propina\n$" + service.getTip() : "");
        ((RatingBar) findViewById(R.id.client_rating_bar)).setRating(service.getClientRating());

        // Both buttons share this view's onClick, which tells them apart by id.
        findViewById(R.id.discard_button).setOnClickListener(this);
        findViewById(R.id.confirm_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every branch checks for a listener, so taps made before setOnItemClickListener are
        // ignored.
        if (v == this) {
            if (onItemClickListener != null) onItemClickListener.onItemClicked(this);
        } else {
            switch (v.getId()) {
                case R.id.discard_button: {
                    if (onItemClickListener != null) onItemClickListener.onItemDiscarded(this);
                }
                break;

                case R.id.confirm_button: {
                    if (onItemClickListener != null) onItemClickListener.onItemSelected(this);
                }
                break;

            }
        }
    }

    public Service getService() {
        return service;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void changeButtonBackground() {
        int colorFrom = getResources().getColor(R.color.service_item_background);
        int colorTo = getResources().getColor(R.color.background_3);

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(300);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Each frame colours the inner root view of the layout, not this FrameLayout.
                findViewById(R.id.service_item_root_view).setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        // One pass lasts 300 ms. With REVERSE mode and a repeat count of 5 there are six passes
        // (forward, back, forward and so on), so the flash lasts 1800 ms and ends on the starting
        // colour.
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimation.setRepeatCount(5);
        colorAnimation.start();
    }

    public interface OnItemClickListener {
        //user click item action
        void onItemClicked(ServiceItemView serviceItemView);
        //user select service action
        void onItemSelected(ServiceItemView serviceItemView);
        //user discard service action
        void onItemDiscarded(ServiceItemView serviceItemView);
    }

}
