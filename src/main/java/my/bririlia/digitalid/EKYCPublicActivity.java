/*
 * Hosts a web-based identity verification flow in a WebView and hands its outcome back to the
 * calling activity. onCreate creates a fresh session id, stores it in shared preferences and loads
 * the portal page with that id as a query parameter. PageClient keeps the WebView hidden during
 * each load. When a finished load lands on a sentinel URL, it turns that URL into a result through
 * finishWithResult; otherwise it shows the page. ChromeClient grants permission requests only to
 * the scheme, host and port recorded in portalUri.
 */
package my.bririlia.digitalid;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.UUID;

import my.bririlia.signetclient.R;

public class EKYCPublicActivity extends BaseActivity {
    private WebView webView = null;
    private ProgressBar progressBar;
    private Uri portalUri;

    public static String extractAfter(String originalString, String stringToExtract) {
        String result = "";
        if (originalString.contains(stringToExtract)) {
            result = originalString.substring(originalString.indexOf(stringToExtract) + stringToExtract.length());
        }
        return result;
    }


    /**
     * The string is returned under the "data" extra; setResult has to precede finish() for the
     * caller to get this code and intent.
     */
    private void finishWithResult(int resultCode, String result)
    {
        Intent resIntent = new Intent();
        resIntent.putExtra("data", result);
        setResult(resultCode, resIntent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back first steps through the WebView history; on the first page the default handling
        // closes the activity without a result, so the caller gets RESULT_CANCELED and no data.
        if(webView.canGoBack()== true)
        {
            webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.ekyc_webview);
        Log.i("EKYCActivity", "manufacturer: " + Build.MANUFACTURER);
        webView = findViewById(R.id.ekycWebview);
        progressBar = findViewById(R.id.ekycProgressBar);

        final PageClient pageClient = new PageClient();
        webView.setWebViewClient(pageClient);
        webView.setWebChromeClient(new ChromeClient());
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVisibility(View.INVISIBLE);
        // Together with LOAD_NO_CACHE below, this forces each load to come from the network.
        webView.clearCache(true);
        progressBar.setVisibility(View.VISIBLE);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);


        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setBlockNetworkLoads(false);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }


        SharedPreferences preferences = getSharedPreferences("SignetClient_Pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Each onCreate makes a new UUID, so recreating the activity starts a new session; the
        // value stored under "ws_session" is the same one placed in the portal URL. apply()
        // persists asynchronously.
        String sessionId = UUID.randomUUID().toString();
        editor.putString("ws_session", sessionId);
        editor.apply();
        Log.i("EKYCActivity", "ws session id: " + sessionId);

        String portalUrl = "https://portal.verify-service.example/public/?sessionId="+ sessionId;
        // Stored so that ChromeClient can match permission request origins against this scheme,
        // host and port.
        portalUri = Uri.parse(portalUrl);
        webView.loadUrl(portalUrl);
    }


    private class PageClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String cookies = CookieManager.getInstance().getCookie(url);
            Log.d("EKYCActivity", "Cookies present: " + (cookies != null));

            // The page reports its outcome by navigating to these sentinel URLs
            boolean showPage = true;
            // Only the exact status "ekyc_fail" becomes "430"; anything else, such as an empty
            // status or "ekyc_fail&x=1", becomes "431". Either way the activity finishes with
            // RESULT_CANCELED.
            if (url.startsWith("http://exitme")) {
                String status = extractAfter(url, "status=");
                String response = Integer.toString(431);
                if (status.equals("ekyc_fail")) {
                    response = Integer.toString(430);
                }
                showPage = false;
                finishWithResult(RESULT_CANCELED, response);
            }

            if (url.startsWith("http://complete"))
            {
                // The value after "qr=" is Base64-decoded into a string in the platform default
                // charset; an empty value gives "", and invalid Base64 makes decode throw
                // IllegalArgumentException.
                String qr = extractAfter(url, "qr=");
                byte[] decodedBytes = Base64.decode(qr, Base64.DEFAULT);
                String qrContent = new String( decodedBytes);

                showPage = false;
                finishWithResult(RESULT_OK, qrContent);
            }

            // Both sentinel branches clear showPage, so those URLs are never displayed while the
            // activity closes.
            if (showPage == true) {
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }


        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // False lets the WebView perform each navigation itself, which is how sentinel URLs
            // arrive at onPageFinished.
            return false;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Fires for every navigation and hides the old page until onPageFinished decides
            // whether to reveal the new one.
            progressBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        }
    }


    private class ChromeClient extends WebChromeClient {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A matching origin receives every resource it asked for at once; any other origin
                // has its whole request denied.
                if (isPortalOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        }

        private boolean isPortalOrigin(Uri origin) {
            return origin != null && portalUri != null
                    && portalUri.getHost() != null
                    && portalUri.getScheme() != null
                    && portalUri.getScheme().equalsIgnoreCase(origin.getScheme())
                    && portalUri.getHost().equalsIgnoreCase(origin.getHost())
                    && portalUri.getPort() == origin.getPort();
        }
    }
}
