/*
 * Shows a web page inside the app for the navigation item passed in a StateItemBean. newInstance
 * stores the bean in the arguments bundle and onAttach reads it back into mStateItemBean.
 * onCreateView looks up the WebView and progress bar, then onActivityCreated configures the
 * WebView and loads the item's action link after passing it through Utils.validateHttpUrl. The
 * nested Client shows the progress bar while a page loads and a toast when a load fails. onResume
 * sets the screen title from the item and reports the current connectivity state.
 */
package com.elveto.Jukebox_MnB_Prod.fragments;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elveto.Jukebox_MnB_Prod.R;
import com.elveto.Jukebox_MnB_Prod.fragments.base.LayoutBaseViewFragment;
import com.elveto.playanywhere_backend_v3.dao.Itemable;
import com.elveto.playanywhere_backend_v3.events.AppEvent;
import com.elveto.playanywhere_backend_v3.managers.AppThemeManager;
import com.elveto.playanywhere_backend_v3.managers.ConnectivityControlManager;
import com.elveto.playanywhere_backend_v3.managers.EventManager;
import com.elveto.playanywhere_backend_v3.managers.ToastManager;
import com.elveto.playanywhere_backend_v3.util.StateItemBean;
import com.elveto.playanywhere_backend_v3.util.Utils;
import com.elveto.playanywhere_guisupport_v3.adapters.InventoryItemsBaseAdapter;

public class HomeScreenBibleFragment extends LayoutBaseViewFragment {

	private final static String TAG = "HomeScreenBibleFragment";

	protected WebView webView;

	protected ProgressBar progressBar;

	public static HomeScreenBibleFragment newInstance(StateItemBean stateItemBean) {

		// The bundle lets the bean survive fragment recreation; the key must match the one read in
		// onAttach.
		final Bundle args = new Bundle();
		args.putParcelable("StateItemBean_key", stateItemBean);
		final HomeScreenBibleFragment fragment = new HomeScreenBibleFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getArguments() is null when the fragment was built without setArguments, so creating it
		// through newInstance is required.
		mStateItemBean = (StateItemBean) getArguments().getParcelable("StateItemBean_key");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.v3_bible_fragment, container, false);

		webView = (WebView) view.findViewById(R.id.html_box);
		progressBar = (ProgressBar) view.findViewById(R.id.loading_progress);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs after onCreateView, so webView is already set, and the settings are applied
		// before the first loadUrl.
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		webView.setWebChromeClient(new WebChromeClient());

		// The client is installed before loadWebViewContents so the first page load already
		// toggles the progress bar and reports errors.
		webView.setWebViewClient(new Client());
		loadWebViewContents();
	}

	/** Load the home screen accordingly to the item definition from website. */
	protected void loadWebViewContents() {
		// The navigation event is reported each time contents are loaded, not only on the first
		// visit.
		EventManager.getInstance().reportEvent(new AppEvent("nav_bible", "app_action"), true);
		AppThemeManager.NavItem navItem = getNavItem();
		// Without a nav item nothing is loaded and the WebView stays blank.
		if (navItem != null) {
			String link = navItem.action_link;
			String correctLink = Utils.validateHttpUrl(link);
			webView.loadUrl(correctLink);
		}
	}

	protected AppThemeManager.NavItem getNavItem() {
		// Returns null when there is no bean or the bean holds no nav item.
		return mStateItemBean != null ? mStateItemBean.getNavItem() : null;
	}

	@Override
	public void onResume() {
		super.onResume();

		final AppThemeManager.NavItem navItem = getNavItem();
		if (navItem != null && !TextUtils.isEmpty(navItem.text_default)) {
			listener.setTitle(navItem.text_default);
		}

		// The argument is the negation of Utils.isDeviceOnline(), so it is true when that call
		// reports the device as offline.
		onConnectivityChanged(!Utils.isDeviceOnline());
	}

	@Override
	protected void notifyOnDownloadUpdate() {}

	@Override
	protected boolean notifyOnDownloadUpdate(Itemable item) {
		return false;
	}

	@Override
	protected String getTagString() {
		return TAG;
	}

	@Override
	protected IntentFilter fillNotifyDataSetChangedFilter(IntentFilter filter) {
		// No actions are added, so this screen registers nothing for data-set changes.
		return filter == null? new IntentFilter() : filter;
	}

	@Override
	protected IntentFilter fillNotifyOnDownloadUpdateFilter(IntentFilter filter) {
		filter = (filter != null? filter : new IntentFilter());
		// The connectivity manager adds its own actions to the filter, which ties this screen's
		// download-update receiver to connectivity broadcasts.
		ConnectivityControlManager.getInstance().updateIntentFilter(filter);
		return filter;
	}

	@Override
	protected void notifyDataSetChanged() {}

	private class Client extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Delegating to the default keeps link navigation inside this WebView's standard
			// handling.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error reported through this callback produces the same short toast,
			// whatever errorCode or failingUrl is.
			ToastManager.getInstance().displayShortToastMessage(R.string.browser_error);
		}
	}

	@Override
	public boolean supportsSearch() {
		return false;
	}

	@Override
	public InventoryItemsBaseAdapter getAdapter() {
		return null;
	}

	@Override
	public Itemable getParentItem() {
		return null;
	}
}
