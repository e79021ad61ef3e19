/*
 * Shows a local image file in a zoomable WebView, taking its path from the path extra; a missing
 * or blank path closes the activity at once.
 */
package com.sylerio.plaguemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PhotoViewer extends AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);
		Intent intent = getIntent();
		String path = intent.getStringExtra("path");
		if (path != null && !path.trim().equals("")) {
			WebView mWebView = findViewById(R.id.webView);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.loadUrl("file://"+path);
		} else {
			finish();
		}
	}
}
