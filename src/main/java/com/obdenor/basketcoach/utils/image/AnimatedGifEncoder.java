package com.obdenor.basketcoach.utils.image;

import android.graphics.Bitmap;
import android.util.Log;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF that loops for ever: start, setDelay, one addFrame per picture, finish.
 * The encoding is done by com.squareup.gifencoder; the size of the GIF is that of the first frame.
 */
public class AnimatedGifEncoder {
	private static final String TAG = AnimatedGifEncoder.class.getName();
	private OutputStream out;
	private GifEncoder encoder;
	private int width;
	private int height;
	private int delay = 0;

	/**
	 * Starts a GIF on os, which finish closes.
	 */
	public boolean start(OutputStream os) {
		if (os == null) {
			return false;
		}
		out = os;
		encoder = null;
		return true;
	}

	/**
	 * Time each following frame stays on screen, in milliseconds.
	 */
	public void setDelay(int ms) {
		delay = ms;
	}

	/**
	 * Adds a frame; one of another size than the first is scaled to it.
	 */
	public boolean addFrame(Bitmap b) {
		if (out == null || b == null) {
			return false;
		}
		try {
			if (encoder == null) {
				width = b.getWidth();
				height = b.getHeight();
				encoder = new GifEncoder(out, width, height, 0);
			}
			if (b.getWidth() != width || b.getHeight() != height) {
				b = Bitmap.createScaledBitmap(b, width, height, true);
			}
			int[] pixels = new int[width * height];
			b.getPixels(pixels, 0, width, 0, 0, width, height);
			ImageOptions options = new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS);
			encoder.addImage(pixels, width, options);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Error adding a frame", e);
			return false;
		}
	}

	/**
	 * Ends the GIF and closes the stream.
	 */
	public boolean finish() {
		if (out == null) {
			return false;
		}
		try {
			if (encoder != null) {
				encoder.finishEncoding();
			}
			out.close();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Error finishing the GIF", e);
			return false;
		} finally {
			out = null;
		}
	}
}
