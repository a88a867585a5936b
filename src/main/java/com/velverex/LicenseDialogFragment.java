/*
 * Builds a dialog, titled with the license string, whose body is a WebView showing the bundled
 * license.html asset.
 */
package com.velverex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrirex.temperature.R;

public class LicenseDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater mInflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is passed, because the builder places the view inside the dialog's own layout.
        View mView = mInflater.inflate(R.layout.license_view_main, null);

        WebView mWebView = mView.findViewById(R.id.webview);
        // With a WebViewClient set, links clicked in the page load in this WebView rather than
        // being handed to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl("file:///android_asset/license.html");

        mBuilder.setTitle(getString(R.string.license_title));
        mBuilder.setView(mView);

        return mBuilder.create();
    }
}
