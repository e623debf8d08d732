/*
 * Registers itself on the WebView under the name JsManager only when both the view and the
 * delegate are non-null. It then forwards each postMessage call from page scripts to the delegate.
 * close removes the interface again under the same condition.
 */
package com.lanmetra.thechurchapp.api;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Lets the page post messages to a delegate through window.JsManager.postMessage.
 */
public class JsManagerCompat {

    public interface JsManagerDelegate {
        void onMessage(String message);
    }

    private static final String INTERFACE_NAME = "JsManager";

    private WebView webView;
    private final JsManagerDelegate delegate;

    @SuppressLint("JavascriptInterface")
    public JsManagerCompat(WebView webView, JsManagerDelegate delegate) {
        this.webView = webView;
        this.delegate = delegate;
        if (webView != null && delegate != null) {
            webView.addJavascriptInterface(this, INTERFACE_NAME);
        }
    }

    @JavascriptInterface
    public void postMessage(String message) {
        // JavaScript interface methods run on the WebView's bridge thread, not the main thread, so
        // the delegate must not touch views directly.
        delegate.onMessage(message);
    }

    public void close() {
        if (webView != null && delegate != null) {
            webView.removeJavascriptInterface(INTERFACE_NAME);
        }
        webView = null;
    }
}
