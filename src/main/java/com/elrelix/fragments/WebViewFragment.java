/*
 * newInstance stores the title and URL as fragment arguments, so both survive recreation. The view
 * is a WebView built in code and loaded at once. The title is put on the host activity once that
 * activity exists.
 */
package com.elrelix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Shows one web page, with links followed inside the page, under the given title.
 */
public class WebViewFragment extends Fragment {

    public static WebViewFragment newInstance(String title, String url) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here because the activity must already exist. A missing title argument gives a null
        // title.
        getActivity().setTitle(getArguments().getString("title"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // A plain WebViewClient keeps navigation inside this view instead of handing links to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Each time the view is created, the page is loaded again from the URL.
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }
}
