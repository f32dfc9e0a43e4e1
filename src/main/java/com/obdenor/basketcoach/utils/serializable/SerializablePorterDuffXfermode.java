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
	
	/**
	 * PorterDuffXfermode has no no-argument constructor to restore it with, so the stream holds
	 * the mode in Form, whose reading builds the xfermode again.
	 */
	private Object writeReplace(){
		return new Form(mode);
	}
	private static class Form implements Serializable{
		private static final long serialVersionUID = 1L;
		PorterDuff.Mode mode;
		Form(PorterDuff.Mode mode){
			this.mode = mode;
		}
		private Object readResolve(){
			return new SerializablePorterDuffXfermode(mode);
		}
	}
}
