/*
 * Wraps an action-bar view that is already inflated, looking up its count label, action labels and
 * close icon once in the constructor so later calls can update them directly. All clicks go to one
 * shared listener, which must tell the actions apart by the clicked view. Showing and hiding work
 * through the root view's visibility.
 */
package com.telvira.android.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.animation.AnimationUtils;

import com.telvira.android.R;

public class SelectionActionBar {

    private View rootView;

    // Start: association with xml
    private ImageView closeView;
    private TextView selectedCountView;
    private TextView checkView;
    private TextView deleteView;
    private TextView moveView;
    private TextView mergeView;
    // End: association with xml

    // Start: constructor
    public SelectionActionBar(View rootView) {
        // The root must contain every id below, because lookups run only here; an id that is not
        // found leaves its field null, and the later setText or setOnClickListener on that field
        // throws.
        this.rootView = rootView;
        selectedCountView = this.rootView.findViewById(R.id.tv_selected_count);
        checkView = this.rootView.findViewById(R.id.tv_check);
        deleteView = this.rootView.findViewById(R.id.tv_delete);
        moveView = this.rootView.findViewById(R.id.tv_move);
        mergeView = this.rootView.findViewById(R.id.tv_merge);
        closeView = this.rootView.findViewById(R.id.iv_close);
    }
    // End: constructor

    public boolean isVisible() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the count as plain decimal text, so 3 becomes "3", and plays the bounce on every call,
     * even when the number has not changed.
     */
    public void setSelectedCount(int count) {
        selectedCountView.setText(Integer.toString(count));
        AnimationUtils.scaleBounce(selectedCountView);
    }

    public void setOnActionClickListener(View.OnClickListener listener) {
        // The count label gets the listener too, so six views share one listener.
        selectedCountView.setOnClickListener(listener);
        checkView.setOnClickListener(listener);
        deleteView.setOnClickListener(listener);
        moveView.setOnClickListener(listener);
        mergeView.setOnClickListener(listener);
        closeView.setOnClickListener(listener);
    }

    /**
     * isVisible is true only for View.VISIBLE, so INVISIBLE and GONE both read as hidden.
     */
    public void setVisibility(int visiblity) {
        rootView.setVisibility(visiblity);
    }
}
