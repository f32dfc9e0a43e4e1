/*
 * One row per Player: its photo and name, and a check box that shows whether the row is checked.
 * The list is copied when the adapter is made, so a later refill of the caller's list does not
 * change the rows under the ListView; the checked marks belong to those rows.
 */
package com.obdenor.basketcoach.utils.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.parse.Player;
import com.obdenor.basketcoach.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PlayerAdapter extends ArrayAdapter<ParseObject> {

	LayoutInflater inflater;
	private ImageLoader imageLoader;
	private boolean[] checked;

	public PlayerAdapter(Activity a, List<ParseObject> l) {
		super(a, R.layout.setup_item_player, new ArrayList<ParseObject>(l));
		inflater = LayoutInflater.from(a);
		imageLoader = new ImageLoader(a.getApplicationContext());
		checked = new boolean[l.size()];
	}

	public class ViewHolder {
		ImageView photo;
		TextView name;
		CheckBox check;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;

		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.setup_item_player, parent, false);
			holder.photo = (ImageView) view.findViewById(R.id.player_photo);
			holder.name = (TextView) view.findViewById(R.id.player_name);
			holder.check = (CheckBox) view.findViewById(R.id.player_check);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Player player = (Player) getItem(position);
		holder.name.setText(player.getName());
		holder.check.setChecked(checked[position]);
		ParseFile photo = player.getPhoto();
		// A player without a photo shows the app's picture instead.
		if (photo != null)
			imageLoader.DisplayImage(photo.getUrl(), holder.photo);
		else
			holder.photo.setImageResource(R.drawable.ic_launcher);
		return view;
	}

	public void toggleChecked(int position) {
		checked[position] = !checked[position];
		notifyDataSetChanged();
	}

	/**
	 * The checked players, in list order.
	 */
	public List<ParseObject> getCheckedItems() {
		List<ParseObject> result = new ArrayList<ParseObject>();
		for (int i = 0; i < checked.length; i++) {
			if (checked[i])
				result.add(getItem(i));
		}
		return result;
	}

	/**
	 * One string per checked player, in list order: the URL of its photo, or "" when it has none.
	 */
	public ArrayList<String> getCheckedItemstoPaint() {
		ArrayList<String> result = new ArrayList<String>();
		for (ParseObject p : getCheckedItems()) {
			ParseFile photo = ((Player) p).getPhoto();
			result.add(photo != null ? photo.getUrl() : "");
		}
		return result;
	}
}
