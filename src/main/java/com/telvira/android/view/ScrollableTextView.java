/*
 * A text view subclass that adds no behavior to AppCompatTextView.
 */
package com.telvira.android.view;

import androidx.appcompat.widget.AppCompatTextView;

public class ScrollableTextView extends AppCompatTextView{

    protected ScrollableTextView() {
        super(null);
    }
}
