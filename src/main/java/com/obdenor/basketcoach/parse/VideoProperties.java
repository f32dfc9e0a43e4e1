package com.obdenor.basketcoach.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

// SKELETON: to be written (issue 4).
@ParseClassName("VideoProperties")
public class VideoProperties extends ParseObject {
	public String getDuration() { return null; }
}
