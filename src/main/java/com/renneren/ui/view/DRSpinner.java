package com.renneren.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * A form's spinner with a warning icon beside it. The first item of its lists is a placeholder
 * ("Selecciona ..."), so a choice is valid from the second on.
 */
public class DRSpinner extends LinearLayout {

    public final Spinner spinner;
    private final ImageView warningImageView;
    private boolean warningIconEnabled = true;

    public DRSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        spinner = new Spinner(context);
        addView(spinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        warningImageView = new ImageView(context);
        warningImageView.setImageResource(android.R.drawable.ic_dialog_alert);
        warningImageView.setVisibility(GONE);
        addView(warningImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Whether an item past the placeholder is selected; the warning icon shows when not.
     */
    public boolean validateInfo() {
        boolean valid = spinner.getSelectedItemPosition() > 0;
        warningImageView.setVisibility(!valid && warningIconEnabled ? VISIBLE : GONE);
        return valid;
    }

    /**
     * For the lists without a placeholder, whose first item is a valid choice.
     */
    public void enableWarningIcon(boolean enabled) {
        warningIconEnabled = enabled;
        if (!enabled)
            warningImageView.setVisibility(GONE);
    }
}
