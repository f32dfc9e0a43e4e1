/*
 * Shows an animated GIF, a play's movements.gif, from a local path or from a URL on the server.
 * The file is read and decoded on a worker thread; the Handler then hosts the decoded
 * AnimatedImageDrawable, which shows the frames one after another with the delays the file gives.
 */
package com.obdenor.basketcoach.listfiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.obdenor.basketcoach.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

public class ShowGifView extends View {

	private static final String TAG = ShowGifView.class.getName();

	private Drawable gif;

	// The Handler that gets the decoded GIF back from the worker thread
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				return;
			}
			gif = (Drawable) msg.obj;
			gif.setCallback(ShowGifView.this);
			if (gif instanceof Animatable) {
				((Animatable) gif).start();
			}
			invalidate();
		}
	};

	/**
	 * @param c Context of the activity.
	 * @param path Local path of the GIF, or its URL when it starts with "http".
	 */
	public ShowGifView(Context c, final String path) {
		super(c);

		// A URL can't be read on the main thread, so both cases are read off it.
		Thread t = new Thread() {
			public void run() {
				Drawable drawable = null;
				try {
					byte[] data;
					if (path.startsWith("http")) {
						InputStream in = new URL(path).openStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						in.close();
						data = out.toByteArray();
					} else {
						data = Utils.readFile(path);
					}
					drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
				} catch (Exception e) {
					Log.e(TAG, "Error loading GIF " + path, e);
				}
				mHandler.sendMessage(mHandler.obtainMessage(0, drawable));
			}
		};
		t.start();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Lets the drawable's frame changes invalidate this view.
		return who == gif || super.verifyDrawable(who);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The screen is closing: no more frames.
		if (gif instanceof Animatable) {
			((Animatable) gif).stop();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (gif == null) {
			return;
		}
		// Scales the GIF to fit the view, keeping its proportions, centred.
		int w = gif.getIntrinsicWidth();
		int h = gif.getIntrinsicHeight();
		float scale = Math.min((float) getWidth() / w, (float) getHeight() / h);
		int left = (int) ((getWidth() - w * scale) / 2);
		int top = (int) ((getHeight() - h * scale) / 2);
		gif.setBounds(left, top, left + (int) (w * scale), top + (int) (h * scale));
		gif.draw(canvas);
	}
}
