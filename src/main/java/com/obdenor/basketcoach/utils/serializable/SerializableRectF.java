/*
 * A RectF subclass whose own x, y, w and h fields, not RectF's edges, hold its values. toRectF
 * turns them into a plain RectF.
 */
package com.obdenor.basketcoach.utils.serializable;

import android.graphics.RectF;

import java.io.Serializable;

public class SerializableRectF extends RectF implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public float x, y, w, h;
	
	public SerializableRectF(){
		x = 0;
		y = 0;
		w = 0;
		h = 0;
	}
	public SerializableRectF(float pX, float pY, float pW, float pH){
		x = pX;
		y = pY;
		w = pW;
		h = pH;
	}
	public SerializableRectF(SerializableRectF r) {
		x = r.x;
		y = r.y;
		w = r.w;
		h = r.h;
	}
	
	/**
	 * w and h go in as right and bottom, so (1, 2, 5, 6) gives width 4.
	 */
	public RectF toRectF(){
		return new RectF (x, y, w, h);
	}
	
}
