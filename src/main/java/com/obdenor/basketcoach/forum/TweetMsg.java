/*
 * A forum message as the lists show it: the values are copied from a ParseTweetMsg on the main
 * thread, so the author must come with the message (the queries include "Author"). Parcelable,
 * because it travels between the forum screens under the key TweetMsg.class.toString().
 */
package com.obdenor.basketcoach.forum;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseUser;
import com.obdenor.basketcoach.parse.ParseTweetMsg;

public class TweetMsg implements Parcelable {

	private String objectId;
	/** User name of the author. */
	private String nom;
	/** Date string of the message, as it was saved ("dd/MM/yyyy"). */
	private String data;
	private String message;
	private int replies;
	private int likes;
	private int notlikes;

	public TweetMsg(ParseTweetMsg m) {
		ParseUser author = m.getAuthor();
		this.objectId = m.getObjectId();
		this.nom = author != null ? author.getUsername() : "";
		this.data = m.getDate();
		this.message = m.getTweet();
		this.replies = m.getReplies();
		this.likes = m.getLikes();
		this.notlikes = m.getNotlikes();
	}

	public TweetMsg(String objectId, String nom, String data, String message, int replies,
			int likes, int notlikes) {
		this.objectId = objectId;
		this.nom = nom;
		this.data = data;
		this.message = message;
		this.replies = replies;
		this.likes = likes;
		this.notlikes = notlikes;
	}

	private TweetMsg(Parcel in) {
		objectId = in.readString();
		nom = in.readString();
		data = in.readString();
		message = in.readString();
		replies = in.readInt();
		likes = in.readInt();
		notlikes = in.readInt();
	}

	public String getObjectId() { return objectId; }

	public String getNom() { return nom; }

	public String getData() { return data; }

	public String getMessage() { return message; }

	public int getReplies() { return replies; }

	public int getLikes() { return likes; }

	public int getNotlikes() { return notlikes; }

	public void setLikes(int likes) { this.likes = likes; }

	public void setNotlikes(int notlikes) { this.notlikes = notlikes; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(objectId);
		dest.writeString(nom);
		dest.writeString(data);
		dest.writeString(message);
		dest.writeInt(replies);
		dest.writeInt(likes);
		dest.writeInt(notlikes);
	}

	public static final Parcelable.Creator<TweetMsg> CREATOR = new Parcelable.Creator<TweetMsg>() {
		public TweetMsg createFromParcel(Parcel in) {
			return new TweetMsg(in);
		}

		public TweetMsg[] newArray(int size) {
			return new TweetMsg[size];
		}
	};
}
