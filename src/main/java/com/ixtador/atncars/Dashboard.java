/*
 * Shows one web page: the URL comes from the starting intent's "url" extra and is loaded into the
 * layout's WebView, with a plain WebViewClient so that navigation stays inside the activity.
 */
package com.ixtador.atncars;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class Dashboard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Links open inside the app rather than in a browser
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
