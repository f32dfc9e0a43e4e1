package com.obdenor.basketcoach.utils.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.forum.ForumActivity;
import com.obdenor.basketcoach.forum.MessageSelectedActivity;
import com.obdenor.basketcoach.forum.TweetMsg;
import com.obdenor.basketcoach.utils.Cte;

import java.util.List;

/**
 * Binds TweetMsg rows for the forum list. The row buttons act on the row that was tapped.
 */
@SuppressLint("InflateParams") public class MessageAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private static final String TAG = MessageAdapter.class.toString();

	/**
	 * List of messages
	 */
	private List<TweetMsg> list;

	Activity parentActivity;
	Context  context;

	private int selected;

	/**
	 *
	 * @param main Activity of this message list
	 * @param c Context
	 * @param d List<TweetMsg>
	 */
	public MessageAdapter(Activity main, Context c,List<TweetMsg> d) {
		inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		context = c;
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
			vi = inflater.inflate(R.layout.list_item_tweetmsg, null);

			holder = new ViewHolder();
			holder.tweet    = (TextView)   vi.findViewById(R.id.msgTextView) ;
			holder.data     = (TextView)   vi.findViewById(R.id.dataTextView) ;
			holder.usuari   = (TextView)   vi.findViewById(R.id.userTextView) ;

			holder.phone =    (ImageView)  vi.findViewById(R.id.phone); // phone
			holder.replies  = (TextView)   vi.findViewById(R.id.replies) ;
			holder.likes    = (TextView)   vi.findViewById(R.id.agradaText) ;
			holder.noLikes  = (TextView)   vi.findViewById(R.id.noagradaText) ;
			holder.expand   = (ImageView)  vi.findViewById(R.id.ic_next) ;
			holder.block    = (ImageView)  vi.findViewById(R.id.ic_block) ;

			// The listeners are set once per inflated view; the row is stored on the buttons below.
			holder.expand.setOnClickListener(myClickListener);
			holder.block.setOnClickListener(myClickListener);

			vi.setTag(holder);

		}else
			holder=(ViewHolder)vi.getTag();

		// Fill the row with the message
		TweetMsg m = list.get(position);

		// Line breaks are stripped so each message shows on a single line; the name gets the same
		// treatment without trim.
		holder.tweet.setText( m.getMessage().trim().replaceAll("\\r\\n|\\r|\\n", "")); // comment

		holder.data.setText(m.getData());// data
		holder.usuari.setText( m.getNom().replaceAll("\\r\\n|\\r|\\n", "") ); // name

		// A zero reply count shows as blank text instead of "0".
		if (m.getReplies()>0)
			holder.replies.setText(""+m.getReplies()); // Number of comments
		else
			holder.replies.setText(""); // Number of comments

		holder.likes.setText(String.valueOf(m.getLikes())); // Number of likes
		holder.noLikes.setText(String.valueOf(m.getNotlikes())); // Number of no likes
		holder.expand.setTag(position);
		holder.block.setTag(position);

		return vi;
	}

	static class ViewHolder {
		// Views of each row
		ImageView phone = null;
		TextView usuari = null;
		TextView data = null;
		TextView tweet = null;
		TextView replies = null;
		TextView likes = null;
		TextView noLikes = null;
		ImageView expand = null;
		ImageView block = null;
	}

	// OnClickListener for each element in this tag (order of item is row clicked)
	private android.view.View.OnClickListener myClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setSelected((Integer) v.getTag());
			switch (v.getId()) {
			case R.id.ic_next:
				// Maximize the message content
				Log.d(TAG, "ic_next pos: "+getSelected());
				Intent i = new Intent();
				i.setClass(context, MessageSelectedActivity.class);
				// The extra key is the class's toString, so the receiver must use the same key.
				i.putExtra(TweetMsg.class.toString(), list.get(getSelected()));
				i.putExtra("PLAY", ForumActivity.play);
				// The result comes back to the parent's onActivityResult with request code DETAIL.
				parentActivity.startActivityForResult(i, Cte.DETAIL);
				break;
			case R.id.ic_block:
				// Block this message so test e-mail client to send the message to the administrator 
				Log.d(TAG, "ic_block pos: "+getSelected());
				Intent in = new Intent(android.content.Intent.ACTION_SEND);
				// This MIME type limits the chooser to apps that handle e-mail.
				in.setType("message/rfc822"); 
				in.putExtra(Intent.EXTRA_EMAIL  , new String[]{"moderator@forum.example"});
				in.putExtra(Intent.EXTRA_SUBJECT, parentActivity.getString(R.string.block_com_subject));
				in.putExtra(Intent.EXTRA_TEXT   , parentActivity.getString(R.string.block_com_text)+" "+list.get(getSelected()).getMessage());

				try {
				    parentActivity.startActivity(Intent.createChooser(in, parentActivity.getString(R.string.block_com_subject)));
				} catch (ActivityNotFoundException ex) {
				    Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	// Setter and getter for the comment selected
	public void setSelected(int position){ selected = position;}
	public int  getSelected(){return selected;}
}
