/*
 * Wraps a ListView and exposes just the calls SwipeDismissTouchListener makes on it: size, visible
 * child rows, screen location, the adapter position of a row, and forwarding of touch handling.
 * Every method delegates straight to the wrapped list, which lets the listener's type parameter be
 * this class or a subclass.
 */
package com.torleza.vertilincres.residences.app.swipe;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * The ListView whose rows a SwipeDismissTouchListener swipes away. It hands the listener the
 * visible rows and their adapter positions.
 */
public class ListViewHost {

    private final ListView listView;

    public ListViewHost(ListView listView) {
        this.listView = listView;
    }

    public Context getContext() {
        return listView.getContext();
    }

    public int getWidth() {
        return listView.getWidth();
    }

    public int getChildCount() {
        return listView.getChildCount();
    }

    public View getChildAt(int index) {
        return listView.getChildAt(index);
    }

    public void getLocationOnScreen(int[] location) {
        listView.getLocationOnScreen(location);
    }

    /**
     * Gives ListView.INVALID_POSITION for a view that is not a row of the list; the swipe listener
     * refuses to dismiss in that case.
     */
    public int getPositionForView(View view) {
        return listView.getPositionForView(view);
    }

    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        listView.requestDisallowInterceptTouchEvent(disallow);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return listView.onTouchEvent(event);
    }
}
