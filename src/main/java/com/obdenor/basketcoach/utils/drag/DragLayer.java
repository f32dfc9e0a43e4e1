package com.obdenor.basketcoach.utils.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The layout that holds the court and the tokens: it hands its touch events to the DragController,
 * starts the drags (DragSource) and takes the drops (DropTarget) anywhere inside it.
 */
public class DragLayer extends RelativeLayout implements DragSource, DropTarget {
	private static final String TAG = DragLayer.class.getName();
	private DragController mDragController;

	public DragLayer(Context c, AttributeSet a) {
		super(c, a);
	}

	public void setDragController(DragController d) {
		mDragController = d;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onTouchEvent(ev);
	}

	public boolean allowDrag() {
		return true;
	}

	public void onDropCompleted(View target, boolean success) {
		Log.d(TAG, "drop completed: " + success);
	}

	/**
	 * Any point inside the layer takes the drop; a finger that left it sends the view back.
	 */
	public boolean acceptDrop(DragSource source, int x, int y, Object dragInfo) {
		return x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
	}

	/**
	 * The view already stands where the finger left it; it is drawn again there.
	 */
	public void onDrop(DragSource source, int x, int y, Object dragInfo) {
		((View) dragInfo).invalidate();
	}
}
