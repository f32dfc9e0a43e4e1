package com.obdenor.basketcoach.listfiles;

import android.content.Context;
import android.view.View;

// SKELETON: to be written (issue 3).
public class ShowGifView extends View {
	public ShowGifView(Context c, String path) { super(c); }
}
