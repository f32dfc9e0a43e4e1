/*
 * Typed wrapper for the Parse class "Rates": one row per rating, linking the user who rated, the
 * Play rated and the stars given. ServerPlayAdapter.getUser queries the author and play columns to
 * refuse a second rating by the same user.
 */
package com.obdenor.basketcoach.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Rates")
public class Rates extends ParseObject {

	//Author column
	public void setAuthor(ParseUser author) {
		put("author", author);
	}

	//Play column
	public void setPlay(Play play) {
		put("play", play);
	}

	//Rates column
	public void setRates(float rates) {
		put("rates", rates);
	}
}
