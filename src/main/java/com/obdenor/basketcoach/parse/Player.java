/*
 * Typed wrapper for the Parse class "Player": a team player of one author (the user who keeps it),
 * with a name and an optional photo file. Setters only change the local object.
 */
package com.obdenor.basketcoach.parse;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Player")
public class Player extends ParseObject {

	public Player() {
		super();
	}
	//Name column
	public String getName() {
		return getString("name");
	}

	public void setName(String name) {
		put("name", name);
	}
	//Author column
	public void setAuthor(ParseUser user) {
		put("author", user);
	}
	//Photo column
	public ParseFile getPhoto() {
		// Null when the player was saved without a photo.
		return getParseFile("photo");
	}

	public void setPhoto(ParseFile photo) {
		put("photo", photo);
	}
}
