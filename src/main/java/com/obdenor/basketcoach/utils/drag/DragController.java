package com.obdenor.basketcoach.utils.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Runs one drag at a time: startDrag takes the view, the DragLayer that holds it passes its touch
 * events here, the view follows the finger and stays where it is dropped on a DropTarget. A drag
 * started with the recording flag saves, on its drop, a picture of the court layout as the next
 * "screen" file of PFC/recording.
 */
public class DragController {
	private static final String TAG = DragController.class.getName();
	public static final int DRAG_ACTION_MOVE = 0;

	private ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();
	/** Where the last touch went down, in the coordinates of the DragLayer. */
	private float mMotionDownX;
	private float mMotionDownY;
	private boolean mDragging;
	private DragSource mDragSource;
	private Object mDragInfo;
	private View mDragView;
	/** The dragged view's translation when the drag started, restored if no target takes it. */
	private float mStartX;
	private float mStartY;
	private RelativeLayout mLayout;
	private boolean mRecording;

	public DragController(Context c) {
	}

	public void addDropTarget(DropTarget t) {
		mDropTargets.add(t);
	}

	public void startDrag(View v, DragSource s, Object info, int action) {
		startDrag(v, null, false, s, info, action);
	}

	/**
	 * Starts dragging v from the last down point; r is the layout pictured on each drop while rec
	 * is true.
	 */
	public void startDrag(View v, RelativeLayout r, Boolean rec, DragSource s, Object info, int action) {
		if (!s.allowDrag()) {
			return;
		}
		mDragSource = s;
		mDragInfo = info;
		mDragView = v;
		mLayout = r;
		mRecording = rec != null && rec;
		mStartX = v.getTranslationX();
		mStartY = v.getTranslationY();
		mDragging = true;
	}

	/**
	 * Called by the DragLayer before its children see an event; true takes the gesture from the
	 * child once a drag runs.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mMotionDownX = ev.getX();
			mMotionDownY = ev.getY();
			return false;
		}
		if (mDragging) {
			// The DragLayer gets no onTouchEvent for the event it intercepts, so it is handled here.
			onTouchEvent(ev);
			return true;
		}
		return false;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				moveTo(ev.getX(), ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				moveTo(ev.getX(), ev.getY());
				drop((int) ev.getX(), (int) ev.getY());
				break;
			case MotionEvent.ACTION_CANCEL:
				mDragView.setTranslationX(mStartX);
				mDragView.setTranslationY(mStartY);
				mDragging = false;
				break;
			default:
				break;
		}
		return true;
	}

	private void moveTo(float x, float y) {
		mDragView.setTranslationX(mStartX + x - mMotionDownX);
		mDragView.setTranslationY(mStartY + y - mMotionDownY);
	}

	private void drop(int x, int y) {
		mDragging = false;
		DropTarget target = null;
		for (int i = mDropTargets.size() - 1; i >= 0 && target == null; i--) {
			if (mDropTargets.get(i).acceptDrop(mDragSource, x, y, mDragInfo)) {
				target = mDropTargets.get(i);
			}
		}
		if (target != null) {
			target.onDrop(mDragSource, x, y, mDragInfo);
			if (mRecording && mLayout != null) {
				saveScreen(mLayout);
			}
		} else {
			mDragView.setTranslationX(mStartX);
			mDragView.setTranslationY(mStartY);
		}
		mDragSource.onDropCompleted(target instanceof View ? (View) target : null, target != null);
	}

	/**
	 * Saves what r shows as PFC/recording/screenNNNNN.png, numbered after the frames already there,
	 * so that the names sort in recording order.
	 */
	private void saveScreen(RelativeLayout r) {
		File recording = new File(Environment.getExternalStorageDirectory().toString() + "/PFC/recording");
		if (!recording.isDirectory() && !recording.mkdirs()) {
			Log.e(TAG, "Cannot make " + recording);
			return;
		}
		String[] names = recording.list();
		int frames = 0;
		for (String name : names) {
			if (name.startsWith("screen")) {
				frames++;
			}
		}
		try {
			Bitmap bitmap = Bitmap.createBitmap(r.getWidth(), r.getHeight(), Bitmap.Config.ARGB_8888);
			r.draw(new Canvas(bitmap));
			OutputStream out = new FileOutputStream(new File(recording, String.format(Locale.US, "screen%05d.png", frames)));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			bitmap.recycle();
		} catch (Exception e) {
			Log.e(TAG, "Error saving the frame", e);
		}
	}
}
