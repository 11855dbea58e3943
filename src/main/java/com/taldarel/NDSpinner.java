package com.taldarel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that also tells its OnItemSelectedListener when the item already selected is chosen
 * again, which a plain Spinner keeps to itself.
 */
public class NDSpinner extends Spinner {

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected)
            reportSelection();
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected)
            reportSelection();
    }

    private void reportSelection() {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null)
            listener.onItemSelected(this, getSelectedView(), getSelectedItemPosition(), getSelectedItemId());
    }
}
