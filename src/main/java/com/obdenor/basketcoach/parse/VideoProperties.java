/*
 * Typed wrapper for the Parse class "VideoProperties": one row per user (author) holding the
 * recording duration that DrawPlayActivity offers, in milliseconds kept as a string ("20000").
 */
package com.obdenor.basketcoach.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("VideoProperties")
public class VideoProperties extends ParseObject {

	public VideoProperties() {
		super();
	}
	//Author column
	public void setAuthor(ParseUser author) {
		put("author", author);
	}

	//Duration column
	public String getDuration() {
		return getString("duration");
	}
	public void setDuration(String duration) {
		put("duration", duration);
	}
}
