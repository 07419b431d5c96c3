/*
 * Stand-in for the WebSocket bridge for WebViews (com.strumsoft.websocket.WebSocketFactory), which
 * is not served. The app adds it to its web view as the "WebSocketFactory" script object, through
 * which pages would open sockets for push events; the push service cannot be had here, so this
 * plain stand-in offers the pages no socket.
 */
package com.strumsoft.websocket;

import android.webkit.WebView;

public class WebSocketFactory {

    /** webView is the view whose pages would be told about socket events. */
    public WebSocketFactory(WebView webView) {
    }
}
