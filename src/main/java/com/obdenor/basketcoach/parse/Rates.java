package com.obdenor.basketcoach.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

// SKELETON: to be written (issue 5).
@ParseClassName("Rates")
public class Rates extends ParseObject {
	public void setAuthor(ParseUser u) { }
	public void setPlay(Play p) { }
	public void setRates(float f) { }
}
