/*
 * Lists geosearch result entries and reports the one the user taps to the host activity through
 * onGeoSearchDone. The entries travel as a Serializable argument under CONTENT_ITEM and are read
 * back in onAttach. They are handed to GeoSearchResultsListAdapter once the activity is created.
 * The two progress methods required by OnGeoSearchControllable are empty here.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.adapters.GeoSearchResultsListAdapter;
import com.elveto.Jukebox_MnB_Prod.fragments.interfaces.OnGeoSearchControllable;
import com.elveto.Jukebox_MnB_Prod.fragments.interfaces.OnGeoSearchListener;
import com.elveto.playanywhere_backend_v3.managers.GeoSearchManager;
import com.elveto.playanywhere_backend_v3.util.Logger;

import java.util.ArrayList;

/**
 * Shows results of a geosearch operation
 */
public class GeoSearchResultsFragment extends Fragment implements OnGeoSearchControllable {
	
	private static final String TAG = "GeoSearchResultsFragment";
	/**
	 * Argument key for the result list; newInstance writes it and onAttach reads it.
	 */
	protected static final String CONTENT_ITEM = "PARENT_ITEM";
	
	private ListView lvResults;
	private OnGeoSearchListener listenerActivity;
	private ArrayList<GeoSearchManager.GeoSearchResultEntry> entries;

	
	public static GeoSearchResultsFragment newInstance(ArrayList<GeoSearchManager.GeoSearchResultEntry> entries) {
		Bundle fragmentArguments = new Bundle();
		// The ArrayList is stored as a Serializable, so its entries must be serializable for the
		// arguments to be saved with the fragment's state.
		fragmentArguments.putSerializable(CONTENT_ITEM, entries);
		GeoSearchResultsFragment fragment = new GeoSearchResultsFragment();
		fragment.setArguments(fragmentArguments);

		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			listenerActivity = (OnGeoSearchListener)activity;
			// The unchecked cast relies on newInstance having stored an ArrayList of result
			// entries under this key.
			entries = (ArrayList<GeoSearchManager.GeoSearchResultEntry>) getArguments().getSerializable(CONTENT_ITEM);
		} catch (ClassCastException cce) {
			cce.printStackTrace();
			Logger.log(TAG, "onAttach", cce);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.v3_geosearch_results, container, false);

		lvResults = (ListView)contentView.findViewById(R.id.search_results_list_view);
		
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter is built here, after onAttach has restored entries.
		final GeoSearchResultsListAdapter adapter = new GeoSearchResultsListAdapter(entries, getActivity());
		lvResults.setAdapter(adapter);
		lvResults.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
				// Takes the item from the adapter by position and passes it on only if it is a
				// result entry; any other item type is ignored.
				final Object listItem = lvResults.getAdapter().getItem(position);
				if (listItem instanceof GeoSearchManager.GeoSearchResultEntry) {
					final GeoSearchManager.GeoSearchResultEntry selectedEntry = (GeoSearchManager.GeoSearchResultEntry)listItem;
					listenerActivity.onGeoSearchDone(selectedEntry);
				}
			}
		});
	}

	/**
	 * This page shows no progress indicator, so both calls do nothing.
	 */
	@Override
	public void displayProgressIndicator() {
	}

	@Override
	public void hideProgressIndicator() {
	}
}
