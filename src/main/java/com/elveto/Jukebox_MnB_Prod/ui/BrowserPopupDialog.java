/*
 * Shows a web page in a full-screen translucent dialog, with a static showWithUrl/close pair that
 * keeps at most one such dialog in a shared volatile field. showWithUrl builds the dialog,
 * attaches a Handler whose dismissal callback clears that field, and shows it. The page is
 * requested in onStart, after the WebView cache is cleared and with no-cache headers. Closing
 * through the button, through close(), or by the system all reach the Handler through the dismiss
 * listener.
 */
package com.elveto.Jukebox_MnB_Prod.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.elveto.Jukebox_MnB_Prod.R;

import java.util.HashMap;
import java.util.Map;

public class BrowserPopupDialog extends Dialog 
{
	/**
	 * Volatile so that a dialog stored by one thread is seen by the next call to showWithUrl or
	 * close on another thread.
	 */
	private static volatile BrowserPopupDialog browserDialog;
	/**
	 * Replaces any popup already showing, so at most one is tracked at a time. The handler clears
	 * the static reference again when this dialog is dismissed, unless a newer popup replaced it.
	 */
	public static void showWithUrl(Context context, String url) 
	{
        if (browserDialog != null)
            close();
		
		// setHandler returns the dialog itself, so the configured dialog can be stored directly.
		browserDialog = new BrowserPopupDialog(context, url).setHandler(new BrowserPopupDialog.Handler()
        {
            @Override
            public void browserDialogDismissed(BrowserPopupDialog dialog)
            {
                // Comparing identity stops a late dismissal of a replaced popup from closing the
                // newer one.
                if (browserDialog == dialog)
                    BrowserPopupDialog.close();
            }

            @Override
            public void browserDialogOpenUrl(BrowserPopupDialog dialog, String url)
            {
            }
        });

        browserDialog.show();
	}
	
	public static void close()
	{
		if (browserDialog != null)
        {
            try 
            { 
                // Any Throwable from dismiss is swallowed, so the reference below is cleared even
                // when dismissal fails.
                browserDialog.dismiss(); 
            } 
            catch (Throwable e) 
            {
            	
            }
            browserDialog = null;
        }
	}

    public interface Handler
    {
        void browserDialogDismissed(BrowserPopupDialog dialog);
        void browserDialogOpenUrl(BrowserPopupDialog dialog, String url);
    }
	
	private Handler handler = null;
    private String url = null;
    
    private WebView webView = null;
    

    public BrowserPopupDialog(Context context, String url)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // The layout must be set before findViewById, or the WebView and close button lookups find
        // nothing.
        this.setContentView(R.layout.v3_browser_popup);
        // Only stored here; it is loaded in onStart, so the page is fetched again each time the
        // dialog starts.
        this.url = url;

        webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAppCacheMaxSize(1);
        // Setting a WebViewClient keeps link navigation inside this WebView; Client defers to the
        // default behaviour.
        webView.setWebViewClient(new Client());


        this.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // The handler is null unless setHandler was called, and then dismissal only closes
                // the window.
                if (handler != null)
                    handler.browserDialogDismissed(BrowserPopupDialog.this);
            }
        });


        ImageButton butClose = (ImageButton)findViewById(R.id.butClose);
        butClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    public BrowserPopupDialog setHandler(Handler handler)
    {
        this.handler = handler;
        return this;
    }

    /**
     * Stops any load in progress and drops the back history, so back navigation cannot return to
     * the previous page; unlike onStart, it sends no cache headers.
     */
    public void loadUrl(String url)
    {
        webView.stopLoading();
        webView.clearHistory();
        webView.loadUrl(url);
    }


    @Override
	protected void onStart()
	{
		super.onStart();
        Map<String, String> headers = new HashMap<String, String>(2); 
        headers.put("Pragma", "no-cache");
        headers.put("Cache-Control", "no-cache");
        webView.clearCache(true);
        webView.loadUrl(url, headers);
	}
	
	/*
	 * Class to intercept the request of Webview
	 */
	private class Client extends WebViewClient
	{
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		public void onPageFinished(WebView view, String url)
		{
			
		}
	}

}
