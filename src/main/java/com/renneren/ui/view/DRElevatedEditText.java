/*
 * Wraps a borderless EditText inside a CardView so the field shows the card's elevation. It copies
 * the hint from the layout attributes onto the inner field and sends each text change to every
 * registered listener as a String. Callers reach the inner field only through getText and
 * setInputType.
 */
package com.renneren.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * A text field on a raised card; its hint is the layout's android:hint.
 */
public class DRElevatedEditText extends CardView {

    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }

    private final EditText editText;
    private final List<OnTextChangedListener> listeners = new ArrayList<>();

    public DRElevatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        // Reads only android:hint; if the layout gives none, getText returns null and the field
        // has no hint.
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        editText.setHint(attributes.getText(0));
        // Recycled once read, as TypedArray requires.
        attributes.recycle();
        // Background removed so the card, not the field's underline, draws the outline.
        editText.setBackground(null);
        int padding = Views.dp(context, 12);
        editText.setPadding(padding, padding, padding, padding);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Listeners run in the order they were added; with no way to remove one, each
                // stays for the life of the view.
                for (OnTextChangedListener listener : listeners)
                    listener.onTextChanged(s.toString());
            }
        });
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public void addOnTextChangedListener(OnTextChangedListener listener) {
        listeners.add(listener);
    }
}
