/*
 * Passes every touch event down to its children as a FrameLayout does, and first hands each
 * ACTION_MOVE to its one OnDragListener.
 */
package com.zenvifen.googlemaputility;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapWrapperLayout extends FrameLayout {
    private OnDragListener onDragListener;

    public interface OnDragListener {
        public void onDrag(MotionEvent motionEvent);
    }

    public MapWrapperLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // A listener must be set before the first move reaches this layout.
            onDragListener.onDrag(motionEvent);
        }
        // The event goes on to the map as usual, so a tap still reaches it.
        return super.dispatchTouchEvent(motionEvent);
    }

    public void setOnDragListener(OnDragListener onDragListener) {
        // Replaces any earlier listener, since only one is kept.
        this.onDragListener = onDragListener;
    }
}
