/*
 * Floating action button that, while movable, can be dragged inside its parent and still turns a
 * short tap into a click. The class does not register itself, so the drag handling runs only on a
 * view it has been set on as a touch listener. A down records the press point and the offset
 * between the view and the finger, and applies a pressed tint. A move places the view at the
 * finger plus that offset, clamped to the parent. An up restores the accent tint and decides
 * between click and drag by how far the finger travelled.
 */
package com.telvira.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import com.telvira.android.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.log.AppLog;
import app.notes.text.ThemeUtils;

public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener{

    /**
     * Difference between the view's position and the finger's raw screen position at the down. It
     * is added back on every move, so the view keeps the same spot under the finger.
     */
    private float dragOffsetX;
    private float dragOffsetY;

    /**
     * Raw screen coordinates at the down, compared with those at the up to tell a tap from a drag.
     */
    private float downRawX;
    private float downRawY;

    /**
     * 0 means unset, in which case the theme's colorAccent is used.
     */
    private int colorAccent;
    /**
     * 0 means unset, in which case the theme's rippleColor is used while the button is pressed.
     */
    private int pressedTintColor;
    /**
     * While false, onTouch returns false at once, so the event goes on to normal touch handling.
     */
    private boolean movable;


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // drag only when movable == true
        if(movable){
            try {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int pressedColor = pressedTintColor;
                        if(pressedColor == 0){
                            pressedColor = ThemeUtils.getThemeValue(view.getContext(), R.attr.rippleColor);
                        }
                        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(pressedColor));

                        downRawX = motionEvent.getRawX();
                        downRawY = motionEvent.getRawY();
                        // Mixes the view's position in its parent with the finger's raw screen
                        // position: view x 300 and raw x 900 give -600, so a later move to raw 950
                        // puts the view at 350.
                        dragOffsetX = view.getX() - downRawX;
                        dragOffsetY = view.getY() - downRawY;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int viewWidth = view.getWidth();
                        int viewHeight = view.getHeight();

                        View viewParent = (View)view.getParent();

                        int parentWidth = viewParent.getWidth();
                        int parentHeight = viewParent.getHeight();

                        float newX = motionEvent.getRawX() + dragOffsetX;
                        // Clamped to the range 0 to parentWidth - viewWidth: with a parent of 1080
                        // and a view of 168, a new x of 1000 becomes 912.
                        newX = Math.max(0, newX);
                        newX = Math.min(parentWidth - viewWidth, newX);

                        float newY = motionEvent.getRawY() + dragOffsetY;
                        // The same clamp vertically, which keeps the whole button inside the
                        // parent.
                        newY = Math.max(0, newY);
                        newY = Math.min(parentHeight - viewHeight, newY);

                        // A zero-length animation moves the view to the clamped position at once.
                        view.animate().x(newX).y(newY).setDuration(0).start();

                        return true;
                    case MotionEvent.ACTION_UP:
                        int accentColor = colorAccent;
                        if(accentColor == 0){
                            accentColor = ThemeUtils.getThemeValue(view.getContext(), R.attr.colorAccent);
                        }
                        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(accentColor));

                        float upRawX = motionEvent.getRawX();
                        float upRawY = motionEvent.getRawY();

                        float upDX = upRawX - downRawX;
                        float upDY = upRawY - downRawY;

                        // Less than 10 px of travel on both axes counts as a click: 6 px right and
                        // 8 px down clicks, while 12 px right is a drag.
                        if (Math.abs(upDX) < 10 && Math.abs(upDY) < 10) { // A click
                            // Click listeners fire from here, because this listener consumed the
                            // down and the moves.
                            return performClick();
                        } else { // A drag
                            return true;
                        }
                    default:
                        // Other actions, such as cancel, restore the accent tint and pass the
                        // event to the button's own onTouchEvent.
                        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(colorAccent==0? ThemeUtils.getThemeValue(view.getContext(), R.attr.colorAccent):colorAccent));
                        return super.onTouchEvent(motionEvent);
                }
            }catch (Exception e){
                AppLog.logException(e);
            }
        }
        // Also reached after an exception, so a failed handler leaves the event to normal touch
        // handling.
        return false;
    }

    /**
     * Sets the accent color for this FloatingActionButton
     * @param colorValue Accent color for this FAB
     */
    public void setColorAccent(int colorValue) {
        this.colorAccent = colorValue;
    }

    /**
     * Assigns a tint color to the icon of this FloatingActionButton
     * @param colorValue Color for the icon
     */
    public void setImageTintList(int colorValue){
        // Applies one icon color for every state.
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(colorValue));
    }

    /**
     * Set the movable state of this FloatingActionButton.
     * @param movable The new movable state of this FloatingActionButton.
     */
    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    protected MovableFloatingActionButton() {
        super(null);
    }

    public MovableFloatingActionButton(Context context) {
        super(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
