/*
 * The player form of NewPlayerActivity: a name and a photo picked from the phone's pictures, for
 * the Player that the activity hands out through getCurrentPlayer. Save checks the name, then a
 * worker thread uploads the chosen photo, stores the player for the current user and posts one
 * code to mHandler, which dismisses the progress dialog and, only while the fragment is resumed,
 * returns RESULT_OK (the list screen then reloads), answers a blank name or shows a toast.
 * EditPlayerFragment reuses the form for a saved player.
 */
package com.obdenor.basketcoach.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseFile;
import com.parse.ParseUser;
import com.obdenor.basketcoach.R;
import com.obdenor.basketcoach.parse.Player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NewPlayerFragment extends Fragment {

	private final String TAG = NewPlayerFragment.class.getName();
	/**
	 * Request code of the picture chooser, and the codes posted to mHandler.
	 */
	private static final int PICK_PHOTO = 31;
	private static final int SAVED = 0;
	private static final int ERROR = 1;
	private static final int FILL = 2;

	protected EditText name;
	protected ImageView photo;
	/**
	 * The bytes of the picture chosen in this form, stored as the player's photo on save; null
	 * while none was chosen, so a saved photo is then kept.
	 */
	private byte[] photoData;
	ProgressDialog mProgress;
	private boolean activityRunning;

	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mProgress.dismiss();
			if (activityRunning) {
				if (msg.what == SAVED) {
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
				else if (msg.what == FILL) {
					new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_action_help)
					.setMessage(R.string.team_fill_name)
					.setPositiveButton(R.string.ok, null)
					.show();
				}
				else {
					Toast.makeText(getActivity().getApplicationContext(), R.string.team_not_saved, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setup_fragment_player, container, false);
		mProgress = new ProgressDialog(getActivity());
		mProgress.setMessage(getString(R.string.saving));
		name = (EditText) v.findViewById(R.id.player_name);
		photo = (ImageView) v.findViewById(R.id.player_photo);
		v.findViewById(R.id.player_choose_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				choosePhoto();
			}
		});
		v.findViewById(R.id.player_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});
		return v;
	}

	/*
	 * The player of the hosting activity
	 */
	protected Player getCurrentPlayer() {
		return ((NewPlayerActivity) getActivity()).getCurrentPlayer();
	}

	//Triar una foto de les imatges del telefon
	private void choosePhoto() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startActivityForResult(i, PICK_PHOTO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
			try {
				InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				in.close();
				byte[] bytes = out.toByteArray();
				// Decoded at a reduced size for the preview; what is not a picture is not kept.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 512);
				options.inJustDecodeBounds = false;
				Bitmap preview = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				if (preview != null) {
					photoData = bytes;
					photo.setImageBitmap(preview);
				}
			} catch (IOException e) {
				Log.e(TAG, "Error llegint la foto", e);
			}
		}
	}

	//Guardar el jugador per a l'usuari actual
	private void save() {
		final String text = name.getText().toString().trim();
		if (text.length() == 0) {
			mHandler.sendMessage(Message.obtain(mHandler, FILL));
			return;
		}
		final Player player = getCurrentPlayer();
		final byte[] data = photoData;
		mProgress.show();
		new Thread() {
			public void run() {
				int what = SAVED;
				try {
					player.setName(text);
					player.setAuthor(ParseUser.getCurrentUser());
					if (data != null) {
						ParseFile file = new ParseFile("photo.jpg", data);
						file.save();
						player.setPhoto(file);
					}
					player.save();
				} catch (Exception e) {
					Log.e(TAG, "Error guardant el jugador", e);
					what = ERROR;
				}
				mHandler.sendMessage(mHandler.obtainMessage(what));
			}
		}.start();
	}

	@Override
	public void onResume() {
		activityRunning = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		activityRunning = false;
		super.onPause();
	}

}
