/*
 * Loads a page named by intent extras into a WebView, by GET or, when a parameter extra is
 * present, by POST with that parameter as the body. Links clicked inside the page are handed to
 * IntentUtils instead of loading in place. Load errors and SSL errors replace the page with
 * about:blank, and the toolbar shows the title extra until the page's own title arrives.
 * Long-pressing an image offers to copy its URL. Back steps through the WebView history before
 * closing, and the menu refreshes the page (repeating the POST if there is one) or opens it in
 * another app.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;

import app.adapter.TextAdapter;
import app.dialog.MenuDialog;
import app.log.AppLog;
import app.util.ClipboardHelper;
import app.util.IntentUtils;

public class WebViewActivity extends ExtendedActivity {

    private Toolbar toolbar;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Kept from the intent so that refresh can repeat the POST; when it is null or empty, loads
     * use plain GET.
     */
    private String parameter;


    /**
     * Must run before any load, because onCreate uses webView and toolbar right after it. The
     * cache is cleared and caching is turned off, so each load fetches from the network.
     */
    private void initWebView() {

        // toolbar.
        toolbar = setupToolbar(R.string.app_name);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // progress bar.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // web view.
        webView = (WebView) findViewById(R.id.web_view);
        webView.setBackgroundColor(Color.WHITE);
        webView.clearCache(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setTextZoom(100);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setMixedContentMode(0);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload is also reported for failed subresources, so only a main frame
                // failure blanks the whole page.
                if (request.isForMainFrame()) {
                    webView.loadUrl("about:blank");
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request overload delegates to the string overload, so both platform paths
                // treat links the same way.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL, empty or not, stops the WebView from navigating by
                // itself. Non-empty URLs are passed to IntentUtils.openUrlWithMode with the flag
                // false.
                if (!TextUtils.isEmpty(url))
                {
                    IntentUtils.openUrlWithMode(WebViewActivity.this, url, false);
                }
                return true;
            }

            // This older overload reports only failures of the main page; it logs the code, the
            // description and the URL before blanking the page.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppLog.logMessage(TAG, "error code is " + errorCode + ", description is " + description + ", failing url is " + failingUrl);
                webView.loadUrl("about:blank");
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                AppLog.logMessage(TAG, "resource url is " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // When a page finishes, its own title replaces the toolbar title, including one
                // set from the key_title extra.
                toolbar.setTitle(view.getTitle());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The error is logged and the page is replaced with about:blank; handler.proceed
                // is never called here.
                AppLog.logMessage(TAG, "onReceivedSslError error is " + error.toString());
                webView.loadUrl("about:blank");
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                super.onUnhandledKeyEvent(view, event);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                AppLog.logMessage(TAG, "console message is " + consoleMessage.message());

                // Each console message applies again the same mixed content mode that initWebView
                // set.
                webView.getSettings().setMixedContentMode(0);

                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hidden at 100 and shown again while a later load is in progress.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                toolbar.setTitle(title);
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The hit test result is read at the moment of the long press; its extra string is
                // what gets copied.
                final WebView.HitTestResult result = webView.getHitTestResult();

                // Image or linked image.
                if (5 == result.getType() || 8 == result.getType()) {

                    final MenuDialog dialog = new MenuDialog(WebViewActivity.this);
                    dialog.setTitle(getString(R.string.actions));

                    BaseListAdapter adapter = new TextAdapter(WebViewActivity.this, R.layout.item_menu);
                    adapter.add(getString(R.string.copy_url_to_clipboard));
                    adapter.setClickListener(new BaseListAdapter.OnItemClickListener() {

                        public void copyUrl(View view, String item) {

                            String url = result.getExtra();
                            AppLog.logMessage(TAG, "url is " + url);

                            // The dialog is dismissed before the copy, and the copied URL is also
                            // shown to the user as a message.
                            if (getString(R.string.copy_url_to_clipboard).equals(item)) {
                                dialog.dismiss();
                                ClipboardHelper.copyTextToClipboard(WebViewActivity.this, url);
                                showMessage(url);
                            }

                        }

                        @Override
                        public void onItemClick(View view, Object o) {
                            copyUrl(view, (String) o);
                        }

                    });

                    dialog.setAdapter(adapter);

                    dialog.show();

                    // Returning true consumes the long press. Any other hit type returns false and
                    // falls through to the WebView's default handling.
                    return true;
                }

                return false;
            }
        });

    }

    /**
     * Back steps through the page history first and closes the activity only when no earlier page
     * remains.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A failure in initWebView is logged and not rethrown; the lines after it use toolbar and
        // webView as set up there.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        try {
            initWebView();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // title.
        Intent intent = getIntent();
        String title = intent.getStringExtra("key_title");
        if (!TextUtils.isEmpty(title)) {
            toolbar.setTitle(title);
        }

        // url.
        String url = intent.getStringExtra("key_url");
        AppLog.logMessage(TAG, "url is " + url);

        // parameter.
        parameter = intent.getStringExtra("key_parameter");
        AppLog.logMessage(TAG, "parameter is " + parameter);

        // With no URL, the activity closes at once. With no parameter, the URL loads by GET.
        // Otherwise the parameter's bytes, in the platform default charset, are POSTed; for
        // example, a key_parameter of a=1 is sent as that body to key_url.
        if (TextUtils.isEmpty(url)) {
            finish();
        } else if (TextUtils.isEmpty(parameter)) {
            webView.loadUrl(url);
        } else {
            webView.postUrl(url, parameter.getBytes());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The cache and history are cleared before destroy, since the WebView must not be used
        // after destroy() returns; super runs last.
        webView.clearCache(false);
        webView.clearHistory();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh repeats the POST to the current URL when a parameter exists, and otherwise
        // reloads. Open hands the current URL to an ACTION_VIEW intent, logs any failure such as
        // having no matching app, and finishes the activity either way.
        if (R.id.action_refresh == item.getItemId()) {
            if (TextUtils.isEmpty(parameter)) {
                webView.reload();
            } else {
                webView.postUrl(webView.getUrl(), parameter.getBytes());
            }
        } else if (R.id.action_open == item.getItemId()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(webView.getUrl());
                intent.setData(uri);
                startActivity(intent);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
