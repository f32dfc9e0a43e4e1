package com.obdenor.basketcoach.utils.drag;

/**
 * Implemented by views that take the views a DragController drags; x and y are where the finger
 * left the screen, in the coordinates of the DragLayer that got the touch events.
 */
public interface DropTarget {
	/**
	 * Whether a drop at x, y ends on this target; if no target takes it, the view goes back.
	 */
	public abstract boolean acceptDrop(DragSource source, int x, int y, Object dragInfo);
	/**
	 * The drag ended on this target.
	 */
	public abstract void onDrop(DragSource source, int x, int y, Object dragInfo);
}
