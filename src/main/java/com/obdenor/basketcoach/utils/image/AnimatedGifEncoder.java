package com.obdenor.basketcoach.utils.image;

import android.graphics.Bitmap;

import java.io.OutputStream;

// SKELETON: to be written (issue 4).
public class AnimatedGifEncoder {
	public boolean start(OutputStream os) { return false; }
	public void setDelay(int ms) { }
	public boolean addFrame(Bitmap b) { return false; }
	public boolean finish() { return false; }
}
