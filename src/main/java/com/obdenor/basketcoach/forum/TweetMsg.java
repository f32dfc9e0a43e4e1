package com.obdenor.basketcoach.forum;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdenor.basketcoach.parse.ParseTweetMsg;

// SKELETON: to be written (issue 5).
public class TweetMsg implements Parcelable {
	public TweetMsg(ParseTweetMsg m) { }
	public TweetMsg(String a, String b, String c, String message, int d, int e, int f) { }
	public String getObjectId() { return null; }
	public String getNom() { return null; }
	public String getData() { return null; }
	public String getMessage() { return null; }
	public int getReplies() { return 0; }
	public int getLikes() { return 0; }
	public int getNotlikes() { return 0; }
	public void setLikes(int i) { }
	public void setNotlikes(int i) { }
	public int describeContents() { return 0; }
	public void writeToParcel(Parcel dest, int flags) { }
}
