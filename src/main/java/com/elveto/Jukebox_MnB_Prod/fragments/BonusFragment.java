/*
 * Shows a static bonus screen: it inflates the bonus layout and adds no behaviour of its own.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elveto.Jukebox_MnB_Prod.R;

public class BonusFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Passes false for attachToRoot because the fragment manager adds the returned view to the
		// container.
		View rootView = inflater.inflate(
				R.layout.v3_home_bonus_fragment, container, false);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
