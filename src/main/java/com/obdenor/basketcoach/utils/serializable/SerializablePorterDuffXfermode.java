package com.obdenor.basketcoach.utils.serializable;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.Serializable;

public class SerializablePorterDuffXfermode extends PorterDuffXfermode implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Kept in a field so the mode is written on serialization and SerializablePaint can read it
	 * back.
	 */
	public PorterDuff.Mode mode;
	
	public SerializablePorterDuffXfermode (PorterDuff.Mode mode){
		super (mode);
		this.mode = mode;
	}
	
	public PorterDuff.Mode getMode(){
		return mode;
	}
	
}
