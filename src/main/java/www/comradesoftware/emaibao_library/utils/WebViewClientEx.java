/*
 * Subclassed by the app's web view clients; it keeps the WebView passed at construction in the
 * protected view field for them to use.
 */
package www.comradesoftware.emaibao_library.utils;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivonix.views.WebViewEx;

/**
 * Base WebViewClient of the app's web views. Each page start clears the WebViewEx's error flag,
 * which onReceivedError sets and onPageFinished reads, so a page that loads after an error closes
 * the loading dialog again.
 */
public class WebViewClientEx extends WebViewClient {
    protected WebView view;

    public WebViewClientEx(WebView view) {
        this.view = view;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Only a WebViewEx carries the flag; any other WebView fails the instanceof test and is
        // left alone.
        if (view instanceof WebViewEx) ((WebViewEx) view).isErr = false;
        super.onPageStarted(view, url, favicon);
    }
}
