/*
 * Typed wrapper for the Parse class "Message". It holds an author user, a linked Play, the text, a
 * date string, like and dislike counters, a reply count and an inReplyTo string, each in its own
 * column.
 */
package com.obdenor.basketcoach.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Message")
public class ParseTweetMsg extends ParseObject {

	public ParseUser getAuthor() {
		return getParseUser("Author");
	}

	public void setAuthor(ParseUser author) {
		put("Author", author);
	}

	public void setPlay(Play play) {
		put("Play", play);
	}
	
	public Play getPlay() {
		// The cast expects the Play column to hold a Play object; any other stored type throws
		// ClassCastException.
		return (Play) get("Play");
	}
	
	public void setTweet(String tweet) {
		put("Tweet", tweet);
	}

	public String getTweet() {
		return getString("Tweet");
	}

	public void setDate(String date) {
		put("Date", date);
	}

	public String getDate() {
		return getString("Date");
	}

    /**
     * Likes live in the "Positive" column and not-likes in "Negative".
     */
    public int getLikes() {
        return getInt("Positive");
    }

    public void setLikes(int i){
        put("Positive", i);
    }

    public int getNotlikes() {
        return getInt("Negative");
    }

    public void setNotlikes(int i){
        put("Negative", i);
    }

    public int getReplies() {
        return getInt("Replies");
    }

    public void setReplies(int i){
        put("Replies", i);
    }

    public void setReplyTo(String name){
        put("inReplyTo", name);
    }

    public String getReplyTo(){
        return getString("inReplyTo");
    }
}
