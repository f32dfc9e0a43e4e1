/*
 * Contract for drag origins: whether a drag may begin, and notice of its drop result.
 */
package com.obdenor.basketcoach.utils.drag;

import android.view.View;

public interface DragSource {
	public abstract void setDragController(DragController dragger);
	public abstract void onDropCompleted (View target, boolean success);
	public abstract boolean allowDrag();
}
