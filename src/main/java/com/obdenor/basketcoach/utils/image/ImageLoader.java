package com.obdenor.basketcoach.utils.image;

import android.content.Context;
import android.widget.ImageView;

// SKELETON: to be written (issue 4).
public class ImageLoader {
	public ImageLoader(Context c) { }
	public void DisplayImage(String url, ImageView v) { }
}
