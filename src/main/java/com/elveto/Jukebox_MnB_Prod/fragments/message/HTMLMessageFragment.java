/*
 * Builds a WebView in code for the message. When getLinkUrl gives no URL, the message description
 * is rendered as inline HTML; otherwise the link is loaded as a page.
 */
package com.elveto.Jukebox_MnB_Prod.fragments.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elveto.playanywhere_backend_v3.dao.Message;

/**
 * Shows an "ext_html" message: its link in a WebView, or its description as HTML when it has no link.
 */
public class HTMLMessageFragment extends MessageFragment
{
    public static HTMLMessageFragment newInstance(Message message)
    {
        return withMessage(new HTMLMessageFragment(), message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        WebView webView = new WebView(getActivity());
        // With a plain WebViewClient set, links the user follows load inside this WebView rather
        // than being passed to another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getLinkUrl();
        // An empty or null link URL means the description itself is the content.
        if (TextUtils.isEmpty(url))
            webView.loadData(getMessage().getDescription(), "text/html", "utf-8");
        else
            webView.loadUrl(url);
        return webView;
    }
}
