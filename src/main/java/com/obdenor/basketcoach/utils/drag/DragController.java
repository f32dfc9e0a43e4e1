package com.obdenor.basketcoach.utils.drag;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

// SKELETON: to be written (issue 4).
public class DragController {
	public static final int DRAG_ACTION_MOVE = 0;
	public DragController(Context c) { }
	public void addDropTarget(DropTarget t) { }
	public void startDrag(View v, DragSource s, Object info, int action) { }
	public void startDrag(View v, RelativeLayout r, Boolean rec, DragSource s, Object info, int action) { }
}
