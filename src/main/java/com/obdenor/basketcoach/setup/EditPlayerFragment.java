package com.obdenor.basketcoach.setup;

import android.app.Fragment;

// SKELETON: to be written (issue 6).
public class EditPlayerFragment extends Fragment {
}
