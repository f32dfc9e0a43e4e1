/*
 * A Paint subclass that also keeps its settings in plain fields, so the getters can hand them back
 * for rebuilding. Only the copy constructor fills these fields, taking them from another
 * SerializablePaint. The flags constructor leaves every field at zero or null. Background width
 * and height travel with the copy and have setters.
 */
package com.obdenor.basketcoach.utils.serializable;

import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.io.Serializable;

/** 
 * Serializable Paint 
 */  
public class SerializablePaint extends Paint implements Serializable{
	
	private static final long serialVersionUID = 1L;
	int col, fla;
	float strokewidth;
	PorterDuff.Mode x;
	Style sty;
	Join join;
	float [] effect_points;
	float effect_phase;
	
	int back_width, back_height;
	
	public SerializablePaint (int flags){
		super(flags);
	}
	public SerializablePaint (SerializablePaint orig){
		super(orig);
		
		col = orig.getColor();
		fla = orig.getFlags();
		strokewidth = orig.getStrokeWidth();
		
		// The casts assume that any xfermode set is a SerializablePorterDuffXfermode and any path
		// effect a SerializableDashPathEffect; another type throws ClassCastException. If none is
		// set, the field stays null.
		if (orig.getXfermode() != null)
			x = ((SerializablePorterDuffXfermode) orig.getXfermode()).getMode();
		
		sty = orig.getStyle();
		join = orig.getStrokeJoin();
		
		if (orig.getPathEffect() != null){
			// The intervals array is shared with the effect, not copied.
			effect_points = ((SerializableDashPathEffect) orig.getPathEffect()).getPoints();
			effect_phase = ((SerializableDashPathEffect) orig.getPathEffect()).getPhase();
		}
		back_width = orig.getBack_width();
		back_height = orig.getBack_height();
	}
	public int getCol (){
		return col;
	}
	public int getFla (){
		return fla;
	}
	public float getSWidth(){
		return strokewidth;
	}
	public PorterDuff.Mode getX(){
		return x;
	}
	public Style getSty(){
		return sty;
	}
	public Join getJoin(){
		return join;
	}
	public float[] getEffect_points() {
		return effect_points;
	}
	public float getEffect_phase() {
		return effect_phase;
	}
	
	public int getBack_width() {
		return back_width;
	}
	public void setBack_width(int back_width) {
		this.back_width = back_width;
	}
	public int getBack_height() {
		return back_height;
	}
	public void setBack_height(int back_height) {
		this.back_height = back_height;
	}
}
