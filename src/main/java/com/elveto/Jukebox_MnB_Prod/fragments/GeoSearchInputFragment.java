/*
 * Collects a geosearch request, either a typed zipcode or the device's location, and passes it to
 * the host activity through OnGeoSearchListener. The StateItemBean given to newInstance is
 * restored into mStateItemBean on attach, and onResume uses its nav item for the page title and
 * the invitation text. Submit checks the zipcode, hides the keyboard and records itself as the
 * active button; locate does the same without the check. displayProgressIndicator and
 * hideProgressIndicator then switch the loading state on whichever button started the search. The
 * list-related overrides return null or false or do nothing, because this page shows no list.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.fragments.base.LayoutBaseViewFragment;
import com.elveto.Jukebox_MnB_Prod.fragments.interfaces.OnGeoSearchControllable;
import com.elveto.Jukebox_MnB_Prod.fragments.interfaces.OnGeoSearchListener;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.Logger;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;
import com.elveto.playanywhere_guisupport_v3.views.ProgressButton;

public class GeoSearchInputFragment extends LayoutBaseViewFragment implements OnGeoSearchControllable {

	private static final String TAG = "GeoSearchInputFragment";

	private OnGeoSearchListener listenerActivity;
	private ProgressButton butSubmit;
	private ProgressButton butLocate;
	private EditText editZipcode;
	private TextView tvInvitation;
	

	public static GeoSearchInputFragment newInstance(StateItemBean stateItemBean) {
		Bundle fragmentArguments = new Bundle();
		fragmentArguments.putParcelable("StateItemBean_key", stateItemBean);
		GeoSearchInputFragment fragment = new GeoSearchInputFragment();
		fragment.setArguments(fragmentArguments);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Restored from the arguments on each attach, so onResume can read the nav item even after
		// the fragment is recreated.
		mStateItemBean = (StateItemBean) getArguments().getParcelable("StateItemBean_key");

		try {
			// If the activity does not implement OnGeoSearchListener, the failure is only logged
			// and listenerActivity stays null.
			listenerActivity = (OnGeoSearchListener)activity;
		} catch (ClassCastException cce) {
			cce.printStackTrace();
			Logger.log(TAG, "onAttach", cce);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.v3_geosearch_input, container, false);

		butSubmit   = (ProgressButton)contentView.findViewById(R.id.geosearch_submit);
		butLocate   = (ProgressButton)contentView.findViewById(R.id.geosearch_locate);
		editZipcode = (EditText)contentView.findViewById(R.id.geosearch_zipcode);
		tvInvitation = (TextView)contentView.findViewById(R.id.txtInvitation);
		
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		butSubmit.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String zipcode = editZipcode.getText().toString();
				// Empty input is rejected before the length check, so the user sees the more
				// specific empty-zipcode message.
				if (TextUtils.isEmpty(zipcode)) {
					// toast
					ToastManager.getInstance().displayShortToastMessage(R.string.geosearchEmptyZipcode);
					return;
				}
				
				// Accepts exactly 5 or 9 characters: "12345" passes, while "1234" or "123456"
				// shows the length toast. Only the length is checked, not which characters were
				// typed.
				if (zipcode.length()!=5 && zipcode.length()!=9) {
					// toast
					ToastManager.getInstance().displayShortToastMessage(R.string.geosearchZipcodeLength);
					return;
				}
				
				// keyboard hiding
				final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Passing 0 as flags sets no conditions on hiding; the window token comes from the
				// zipcode field.
				mgr.hideSoftInputFromWindow(editZipcode.getApplicationWindowToken(), 0);
				
				// Set before calling the listener, so a progress call made during the search
				// already targets this button.
				butCurrentActive = butSubmit;
				listenerActivity.onGeoSearchByZipcode(zipcode);
			}
		});
		
		butLocate.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// keyboard hiding
				final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(editZipcode.getApplicationWindowToken(), 0);
				
				// Records the locate button so that later progress calls animate it instead of
				// submit.
				butCurrentActive = butLocate;
				listenerActivity.onGeoSearchByLocation();
			}
		});
	}
	
	/**
	 * Null until the first submit or locate tap, so both progress methods do nothing before a
	 * search starts; after that it points at the last button used.
	 */
	private ProgressButton butCurrentActive = null;
	
	@Override
	public void displayProgressIndicator() {
		if (butCurrentActive!=null) butCurrentActive.enableLoadingState();
	}

	@Override
	public void hideProgressIndicator() {
		if (butCurrentActive!=null) butCurrentActive.disableLoadingState();
	}

	@Override
	protected String getTagString() {
		return TAG;
	}
	
	@Override
	public InventoryItemsBaseAdapter getAdapter() {
		return null; // no list for this page
	}

	@Override
	protected void notifyDataSetChanged() {
	}

	@Override
	protected void notifyOnDownloadUpdate() {
	}

	@Override
	protected boolean notifyOnDownloadUpdate(Itemable item) {
		return false; // does nothing related
	}

	@Override
	public Itemable getParentItem() {
		return null;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// update UI with MODULE infos if available
		AppThemeManager.NavItem navItem = (mStateItemBean!=null)?mStateItemBean.getNavItem():null;
		if (navItem!=null &&  !TextUtils.isEmpty(navItem.text_default)) {
			// The title changes only when the nav item has non-empty default text; otherwise the
			// existing title stays.
			listener.setTitle(navItem.text_default);
		}
		if (navItem!=null && !TextUtils.isEmpty(navItem.long_text)) {
			tvInvitation.setText(navItem.long_text);
		} else {
			// Uses the built-in subtitle when there is no nav item or its long text is empty.
			tvInvitation.setText(R.string.geosearchSubtitle);		
		}
	}

	
}
