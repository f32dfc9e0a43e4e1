package com.obdenor.basketcoach.utils.serializable;

import android.graphics.DashPathEffect;

import java.io.Serializable;

public class SerializableDashPathEffect extends DashPathEffect implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public float [] points;
	public float phase;
	
	public SerializableDashPathEffect(float[] intervals, float phase) {
		super(intervals, phase);
		
		// The intervals are kept in a field so they are written on serialization; the caller's
		// array is held, not copied.
		this.points = intervals;
		this.phase = phase;
	}
	public float [] getPoints(){
		return points;
	}
	public float getPhase(){
		return phase;
	}
}
