/*
 * Shows the help text for the getting-started item of the home screen. newInstance stores the
 * StateItemBean in the arguments, onAttach reads it back, onCreateView finds the help TextView,
 * and onResume sets the title and the help text. When the nav item has a non-empty long_text, that
 * text is shown; otherwise the bundled getting_started_text string is used. The download, data-set
 * and adapter hooks do nothing or return false or null.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.fragments.base.LayoutBaseViewFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

public class HomeScreenGettingStarted extends LayoutBaseViewFragment {

	private final static String TAG = "HomeScreenGettingStarted";

	private TextView tvHelp;

	public static HomeScreenGettingStarted newInstance(StateItemBean stateItemBean) {

		final Bundle args = new Bundle();
		// The key must match the one read in onAttach.
		args.putParcelable("StateItemBean_key", stateItemBean);
		final HomeScreenGettingStarted fragment = new HomeScreenGettingStarted();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The arguments are null unless the fragment was built through newInstance or given
		// arguments by other means.
		mStateItemBean = (StateItemBean) getArguments().getParcelable("StateItemBean_key");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.v3_getting_started, container, false);
		// tvHelp is set here and used in onResume, which runs after the view is created.
		tvHelp = (TextView)view.findViewById(R.id.txt_help);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		final AppThemeManager.NavItem navItem = mStateItemBean != null? mStateItemBean.getNavItem() : null;
		if (navItem != null && !TextUtils.isEmpty(navItem.text_default)) {
			listener.setTitle(navItem.text_default);
		}

		// A null item, or a long_text that is null or "", falls back to the string resource.
		if (navItem != null && !TextUtils.isEmpty(navItem.long_text)) {
			tvHelp.setText(navItem.long_text);
		} else {
			tvHelp.setText(R.string.getting_started_text);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected boolean notifyOnDownloadUpdate(Itemable item) {
		return false;
	}

	@Override
	protected void notifyOnDownloadUpdate() { }
	@Override
	protected void notifyDataSetChanged() { }
	@Override
	public InventoryItemsBaseAdapter getAdapter() {
		return null;
	}
	@Override
	public Itemable getParentItem() {
		return null;
	}
	@Override
	protected String getTagString() {
		return TAG;
	}
}
