/*
 * Lets the user drag any child of this frame vertically, within the padded area, and springs it
 * back to where the drag began when it is released. A ViewDragHelper built in onAttachedToWindow
 * receives touch events through onInterceptTouchEvent and onTouchEvent. Its callback locks
 * horizontal movement, records the captured child's start position, and on release asks the helper
 * to settle the child back there. computeScroll then drives that settle animation frame by frame
 * until continueSettling reports it is done.
 */
package com.telvira.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

public class DragLayout extends FrameLayout{

    private ViewDragHelper dragHelper;

    private void setupDragHelper(){
        //创建实例
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {

            // Position of the child when it was captured, kept so that release can return it
            // there.
            private int capturedLeft, capturedTop;

            //如果返回true表示捕获该view，如果返回false则不捕获
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Every child can be captured, by any pointer.
                return true;
            }

            //在手指拖动View的时候会被调用
            //主要处理垂直方法上的拖拽
            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                //获取布局顶部的距离
                //然后获取布局底部的距离
                final int topBound = getPaddingTop();
                // The lower limit subtracts the top padding, not the bottom one: with height 1000,
                // child 200 and paddingTop 20, top may range from 20 to 780.
                final int bottomBound = getHeight() - child.getHeight() - topBound;
                // The max is applied before the min, so if the child is taller than the room,
                // bottomBound wins.
                return Math.min(Math.max(top, topBound), bottomBound);
            }


            //主要处理水平方向上的拖拽
            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the child's current left, so while dragged it moves only vertically.
                return child.getLeft();
            }

            //捕获View的时候调用
            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                //记录拖拽的左边和上边
                capturedLeft = capturedChild.getLeft();
                capturedTop = capturedChild.getTop();
            }

            //处理释放事件
            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // This only starts the move back; the helper needs computeScroll calls to advance
                // it, and the redraw request triggers them.
                dragHelper.settleCapturedViewAt(capturedLeft, capturedTop);
                postInvalidate();
            }
        });
        // Touches that start at any edge are also reported to the helper's edge tracking.
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_ALL);

    }



    @Override
    public void computeScroll() {
        // Advances the settle by one frame. While it returns true, another redraw is requested,
        // which calls computeScroll again.
        if(dragHelper.continueSettling(true)){
            //判断动画是否执行完
            postInvalidate();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        //在该方法中生成当前实例
        super.onAttachedToWindow();
        // The helper is built here, before touch events can reach the view; re-attaching builds a
        // fresh one and forgets the old captured position.
        setupDragHelper();
    }


    /**
     * Lets the helper decide when a gesture becomes a drag, after which the children stop
     * receiving it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //传递事件给dragHelper.shouldInterceptTouchEvent
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the helper, and returning true claims the whole gesture, so the
        // moves and the up that follow a down also arrive here.
        dragHelper.processTouchEvent(event);
        return true;
    }

    protected DragLayout() {
        super(null);
    }

    public DragLayout(Context context) {
        super(context);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
