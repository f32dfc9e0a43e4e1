package com.obdenor.basketcoach.utils.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.obdenor.basketcoach.forum.TweetMsg;

import java.util.List;

// SKELETON: to be written (issue 5).
public class MessageSelectedAdapter extends ArrayAdapter<TweetMsg> {
	public MessageSelectedAdapter(Activity a, List<TweetMsg> l) { super(a, 0, l); }
}
