/*
 * setPagingEnabled switches swiping on or off. The height follows whichever view was last passed
 * to measureCurrentView, which asks for a new layout pass at once.
 */
package com.valrirel.pysandroid.activities;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that can refuse swipes and is as tall as its current page.
 */
public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled = true;
    private View currentView;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging off, neither touch handler takes the event, so the pager ignores swipes.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void measureCurrentView(View view) {
        currentView = view;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentView != null) {
            // The page is measured with unbounded height to learn its natural height, and the
            // pager then takes exactly that height; until a view is given, the layout's own height
            // spec applies.
            currentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(currentView.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
