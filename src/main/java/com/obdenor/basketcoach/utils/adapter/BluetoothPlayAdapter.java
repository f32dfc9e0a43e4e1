/*
 * Lists plays received as archives in the external Download folder, each entry a "name;date"
 * string, and gives every row a play, an info and a delete button. getView stores the row position
 * in each button's tag, and the shared click listener reads it back into selected before
 * dispatching. Play and info first call unzip, which extracts name.pfc.zip into a directory called
 * name; play then opens ShowGifActivity on the extracted animation, and info shows the properties
 * file in a dialog. Delete asks for confirmation, removes the archive and finishes the parent with
 * RELOAD.
 */
package com.obdenor.basketcoach.utils.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.listfiles.ShowGifActivity;
import com.obdenor.basketcoach.utils.Cte;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BluetoothPlayAdapter extends BaseAdapter
{
	private final String TAG = BluetoothPlayAdapter.class.getName();

	LayoutInflater inflater;
	Context       context;
	Activity      parent;

	/**
	 * Every entry must contain SEPARATOR: without it indexOf returns -1 and substring(0, -1)
	 * throws StringIndexOutOfBoundsException.
	 */
	private ArrayList<String> allplays;

	/**
	 * Category id to name, filled from preferences on each info request; entries persist between
	 * calls and are overwritten by key.
	 */
	HashMap<Integer, String> categories = new HashMap<Integer, String>();
	/**
	 * Stays -1 until the first button click.
	 */
	int selected = -1;

	/**
	 * Already ends in a slash; most paths below still append "/" before the play name.
	 */
	private String root = Environment.getExternalStorageDirectory().toString()+"/Download/";

	public BluetoothPlayAdapter(Context context, Activity parent, ArrayList<String> plays)	    {
		this.context = context;
		this.allplays= plays;
		this.parent  = parent;
		this.inflater=LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		ViewHolder viewHolder;

		if (convertView == null) {

			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_bluetoothplay_list, null, true);
			viewHolder.text = (TextView) convertView.findViewById(R.id.name);
			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			viewHolder.play = (ImageButton) convertView.findViewById(R.id.action_play);
			viewHolder.info = (ImageButton) convertView.findViewById(R.id.action_info);
			viewHolder.delete  = (ImageButton) convertView.findViewById(R.id.action_delete);

			// Listeners are attached once per inflated view; only the position tags change on each
			// bind.
			viewHolder.play.setOnClickListener(myClickListener);
			viewHolder.info.setOnClickListener(myClickListener);
			viewHolder.delete.setOnClickListener(myClickListener);
			convertView.setTag(viewHolder);
		} else {
			// recycle existing view if passed as parameter
			// This will save memory and time on Android
			// This only works if the base layout for all classes are the same
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Obtener el registro
		String namedate = (String) getItem(position);
		// Splits at the first separator only: "Zone;yesterday" gives name "Zone" and date
		// "yesterday", and "a;b;c" gives "a" and "b;c".
		String name     = namedate.substring(0, namedate.indexOf(Cte.SEPARATOR));
		String date     = namedate.substring(namedate.indexOf(Cte.SEPARATOR)+1, namedate.length());
		viewHolder.text.setText(name);
		viewHolder.date.setText(date);

		// Remember the row position in each button
		viewHolder.play.setTag(position);
		viewHolder.info.setTag(position);
		viewHolder.delete.setTag(position);
		return convertView;
	}

	public class ViewHolder {
		TextView text;
		TextView date;
		ImageButton play;
		ImageButton info;
		ImageButton delete;
	}

	@Override
	public int getCount()         { return allplays.size(); }
	@Override
	public Object getItem(int i)  { return allplays.get(i); }
	@Override
	public long getItemId(int i)  { return i; }

	private View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Unboxes the position that getView stored; the switch then picks the action by button
			// id.
			selected = (Integer)v.getTag();
			switch (v.getId()) {
				case R.id.action_play:
					// Extraction comes first because the animation only exists inside the
					// extracted directory.
					unzip(selected);
					startVideoPlayerActivitity(selected);
					break;
				case R.id.action_info:
					unzip(selected);
					showInfo(selected);
					break;
				case R.id.action_delete:
					delete(selected);
					break;
			}
		}
	};

	private void startVideoPlayerActivitity(int selected) {
		// For name "Zone" this is root + "/Zone/movements.gif".
		String videourl = root+"/"+((String)getItem(selected)).substring(0, ((String)getItem(selected)).indexOf(Cte.SEPARATOR))+"/"+Cte.GIF_FILE;
		Intent next = new Intent(context, ShowGifActivity.class);
		next.putExtra("PLAY_DIR", videourl);
		next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(next);
	}

	private void unzip(int selected) {
		// Opened before the directory check below; closed on leaving the try, whatever the path.
		try (FileInputStream fis = new FileInputStream(root+"/"+((String)getItem(selected)).substring(0, ((String)getItem(selected)).indexOf(Cte.SEPARATOR)).concat(Cte.SHARE_EXTENSION))) {
			int BUFFER = 2048;
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			// Extraction target: a directory named after the play, next to its archive.
			String where = root+"/"+((String)getItem(selected)).substring(0, ((String)getItem(selected)).indexOf(Cte.SEPARATOR));

			// Create directory if it doesn't exist
			File unzip_dir = new File(where);
			// Extraction happens only when the directory can't be read, so an existing directory
			// is reused and the archive is not extracted again.
			if (!unzip_dir.canRead()) {
				unzip_dir.mkdirs();

				while((entry = zis.getNextEntry()) != null) {

					// Skip entries that would land outside the target directory
					File outFile = new File(where+"/"+entry.getName());
					// The trailing separator matters: a target "Zone2/x" canonicalises under
					// ".../Zone2", which must not count as inside ".../Zone".
					if (!outFile.getCanonicalPath().startsWith(unzip_dir.getCanonicalPath() + File.separator))
						continue;

					byte data[] = new byte[BUFFER];

					FileOutputStream fos = new FileOutputStream(where+"/"+entry.getName());
					BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
					int count;

					// read returns -1 at the end of the current entry, not of the whole archive,
					// so the copy goes 2048 bytes at a time per entry.
					while ((count = zis.read(data, 0, BUFFER)) != -1)
						dest.write(data, 0, count);

					dest.flush();
					dest.close();
				}
				// zis wraps fis, which try-with-resources closes on every path.
				zis.close();
			}
		} catch(Exception e) {
			// Failures are only printed; callers carry on, so play still opens and info falls back
			// to no_data when the file is missing.
			e.printStackTrace();
		}
	}

	private void showInfo(int selected){

		// Load the category names
		SharedPreferences pref = parent.getSharedPreferences(Cte.PREF_CAT, Context.MODE_PRIVATE);
		Map<String,?> keys = pref.getAll();

		// Each key goes through Integer.valueOf, so a non-numeric key throws
		// NumberFormatException.
		for(Map.Entry<String,?> entry : keys.entrySet())
			categories.put(Integer.valueOf(entry.getKey()), entry.getValue().toString());

		File txt = new File(root+"/"+((String)getItem(selected)).substring(0, ((String)getItem(selected)).indexOf(Cte.SEPARATOR))+"/"+Cte.PROP_FILE);
		StringBuilder text = new StringBuilder();

		try {
			BufferedReader br = new BufferedReader(new FileReader(txt));
			String line;
			while ((line = br.readLine()) != null) 
				text.append(line);
			br.close();
		}catch (IOException e){}

		// PROP_FILE must hold at least five fields, with the fourth an integer category id; a
		// missing or shorter file shows that no play was found. Lines are joined without separators.
		String[] props  = text.toString().split(Cte.SEPARATOR);

		// show information of this play
		AlertDialog.Builder info = new AlertDialog.Builder(parent);
		info.setIcon(R.drawable.ic_action_info);
		info.setTitle(R.string.action_info);
		// An empty or missing file yields text "", which splits to one empty field, so the length
		// is 1 and no_data is shown.
		if (props.length < 5)
			info.setMessage(R.string.no_data);
		else
			info.setMessage(props[0]+"\n"+props[1]+"\n"+props[2]+"\n"+categories.get(Integer.valueOf(props[3]))+"\n"+props[4]);
		info.setPositiveButton(R.string.ok, null);
		info.show();
	}

	private void delete(int selected){
		// Unlike the other paths, this adds no extra slash after root, for example
		// ".../Download/Zone.pfc.zip"; the extracted directory is left in place.
		final File file = new File(root+((String)getItem(selected)).substring(0, ((String)getItem(selected)).indexOf(Cte.SEPARATOR)).concat(Cte.SHARE_EXTENSION));
		new AlertDialog.Builder(parent)
		.setIcon(R.drawable.ic_launcher)
		.setMessage(R.string.confirm_delete)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The result of delete is ignored; the parent is reloaded either way.
				if (file.canRead()) 
					file.delete();
				Intent resultIntent = new Intent();
				// Asks the parent to reload and return to the Bluetooth tab.
				resultIntent.putExtra("tab", Cte.BLUETAB);
				// The result is set before finish so the caller receives RELOAD together with the
				// tab extra.
				parent.setResult(Cte.RELOAD, resultIntent);
				parent.finish();
			}
		}).show();
	}
}
