/*
 * WebView client used for the bridge's bottom-sheet content. Returning true from
 * shouldOverrideUrlLoading stops every link from loading, both inside the view and in other apps.
 */
package app.network;

import android.webkit.WebView;
import android.webkit.WebViewClient;

 class BridgeWebViewClient extends WebViewClient {
     final WebAppBridge bridge;

     BridgeWebViewClient(WebAppBridge bridge) {
         this.bridge = bridge;
     }

     // Blocks all navigation away from the loaded content.
     @Override
     public boolean shouldOverrideUrlLoading(WebView webView, String url) {
         return true;
     }
 }
