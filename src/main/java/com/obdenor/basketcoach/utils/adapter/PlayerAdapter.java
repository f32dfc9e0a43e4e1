package com.obdenor.basketcoach.utils.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.parse.ParseObject;

import java.util.List;

// SKELETON: to be written (issue 6).
public class PlayerAdapter extends ArrayAdapter<ParseObject> {
	public PlayerAdapter(Activity a, List<ParseObject> l) { super(a, 0, l); }
	public void toggleChecked(int position) { }
	public List<ParseObject> getCheckedItems() { return null; }
	public java.util.ArrayList<String> getCheckedItemstoPaint() { return null; }
}
