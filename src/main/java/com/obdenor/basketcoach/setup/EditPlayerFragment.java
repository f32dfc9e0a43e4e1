/*
 * The player form of EditPlayerActivity: NewPlayerFragment's form for the saved player that the
 * activity fetched, starting from its saved name and photo. A photo chosen here replaces the saved
 * one; without one the saved photo stays.
 */
package com.obdenor.basketcoach.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdenor.basketcoach.parse.Player;
import com.obdenor.basketcoach.utils.image.ImageLoader;

public class EditPlayerFragment extends NewPlayerFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		Player player = getCurrentPlayer();
		// No player yet when a form restored with its screen comes before the activity's query has
		// ended, nor after a failed query; the fields then stay as they are.
		if (player != null) {
			name.setText(player.getName());
			if (player.getPhoto() != null)
				new ImageLoader(getActivity().getApplicationContext()).DisplayImage(player.getPhoto().getUrl(), photo);
		}
		return v;
	}

	@Override
	protected Player getCurrentPlayer() {
		return ((EditPlayerActivity) getActivity()).getCurrentPlayer();
	}

}
