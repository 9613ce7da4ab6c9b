/*
 * Forwards the touch gestures passing through this layout to one listener before they reach the
 * children, so the wrapped content still gets every event; nothing is reported while no listener
 * is set.
 */
package com.renneren.taxi.ui.view.onservice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A layout around a map that reports the touches going to it: down, each move, and up.
 */
public class TouchableWrapper extends FrameLayout {

    public interface OnTouchListener {
        void onDrag();
        void onTouchDown();
        void onTouchUp();
    }

    private OnTouchListener onTouchListener;

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchListener(OnTouchListener listener) {
        onTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (onTouchListener != null) {
            // getActionMasked strips the pointer index, so a second finger's down or up
            // (ACTION_POINTER_DOWN/UP) matches no case and reports nothing.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    onTouchListener.onTouchDown();
                    break;
                case MotionEvent.ACTION_MOVE:
                    onTouchListener.onDrag();
                    break;
                case MotionEvent.ACTION_UP:
                // A cancelled gesture counts as a lift, so a gesture that a parent takes over
                // still ends with onTouchUp.
                case MotionEvent.ACTION_CANCEL:
                    onTouchListener.onTouchUp();
                    break;
            }
        }
        // The event always goes on to the children; the listener watches it but never consumes it.
        return super.dispatchTouchEvent(event);
    }
}
