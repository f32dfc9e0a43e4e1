package com.obdenor.basketcoach.utils.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.forum.TweetMsg;

import java.util.List;

/**
 * Binds the replies of one forum message: author, date and text of each.
 */
@SuppressLint("InflateParams") public class MessageSelectedAdapter extends BaseAdapter {

	private static LayoutInflater inflater = null;

	/**
	 * List of replies
	 */
	private List<TweetMsg> list;

	Activity parentActivity;

	/**
	 *
	 * @param main Activity of this reply list
	 * @param d List<TweetMsg>
	 */
	public MessageSelectedAdapter(Activity main, List<TweetMsg> d) {
		inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		parentActivity = main;
		list = d;
	}

	@Override
	public int getCount() { return list.size(); }

	@Override
	public Object getItem(int position) { return list.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		if(convertView == null){
			vi = inflater.inflate(R.layout.list_item_replica, null);

			holder = new ViewHolder();
			holder.tweet    = (TextView)   vi.findViewById(R.id.msgTextView) ;
			holder.data     = (TextView)   vi.findViewById(R.id.dataTextView) ;
			holder.usuari   = (TextView)   vi.findViewById(R.id.userTextView) ;

			vi.setTag(holder);

		}else
			holder=(ViewHolder)vi.getTag();

		// Fill the row with the reply; it is shown whole, line breaks included
		TweetMsg m = list.get(position);

		holder.tweet.setText(m.getMessage().trim()); // reply
		holder.data.setText(m.getData());// data
		holder.usuari.setText(m.getNom().replaceAll("\\r\\n|\\r|\\n", "")); // name

		return vi;
	}

	static class ViewHolder {
		// Views of each row
		TextView usuari = null;
		TextView data = null;
		TextView tweet = null;
	}
}
