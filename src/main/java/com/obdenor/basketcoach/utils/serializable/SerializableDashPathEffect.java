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
	
	/**
	 * DashPathEffect has no no-argument constructor to restore it with, so the stream holds the
	 * intervals and phase in Form, whose reading builds the effect again.
	 */
	private Object writeReplace(){
		return new Form(points, phase);
	}
	private static class Form implements Serializable{
		private static final long serialVersionUID = 1L;
		float [] points;
		float phase;
		Form(float[] points, float phase){
			this.points = points;
			this.phase = phase;
		}
		private Object readResolve(){
			return new SerializableDashPathEffect(points, phase);
		}
	}
}
