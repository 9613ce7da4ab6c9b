/*
 * An EditText that forwards each finished text change to one optional watcher together with
 * itself, so a single watcher can serve several fields. It can also mark itself invalid with the
 * platform alert icon at its end.
 */
package com.renneren.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A form's text field that can flag itself with a warning icon.
 */
public class DREditText extends EditText {

    public interface DRTextWatcher {
        void afterTextChanged(Editable s, EditText editText);
    }

    private DRTextWatcher drTextWatcher;

    public DREditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no watcher set, changes are ignored; setDrTextWatcher replaces any earlier
                // watcher.
                if (drTextWatcher != null)
                    drTextWatcher.afterTextChanged(s, DREditText.this);
            }
        });
    }

    public void setDrTextWatcher(DRTextWatcher drTextWatcher) {
        this.drTextWatcher = drTextWatcher;
    }

    public void showWarningIcon() {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_dialog_alert, 0);
    }

    /**
     * Whether the field holds text other than spaces; the warning icon shows when not.
     */
    public boolean validateInfo() {
        // Text of only spaces, such as "   ", trims to empty and fails like an empty field.
        if (getText().toString().trim().isEmpty()) {
            showWarningIcon();
            return false;
        }
        return true;
    }
}
