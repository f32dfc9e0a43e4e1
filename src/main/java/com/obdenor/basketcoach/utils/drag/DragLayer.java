package com.obdenor.basketcoach.utils.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

// SKELETON: to be written (issue 4).
public class DragLayer extends RelativeLayout implements DragSource, DropTarget {
	public DragLayer(Context c, AttributeSet a) { super(c, a); }
	public void setDragController(DragController d) { }
	public void onDropCompleted(View target, boolean success) { }
	public boolean allowDrag() { return true; }
}
