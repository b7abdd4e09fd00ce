/*
 * Shows a note as rendered Markdown in a bottom sheet WebView that loads a bundled HTML page. When
 * that page finishes loading, the note is turned into Markdown on a background task, and the
 * page's font size and custom font are set through script calls. The result then goes to the
 * page's parse function, and theme colors are applied. Link taps open web URLs in place and hand
 * other schemes to an external viewer. The page can call back through a bridge to share text or
 * open attachments.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.telvira.android.R;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.PdfGenerator;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

import app.base.BaseBottomSheetDialog;
import app.log.AppLog;
import app.markdown.MarkdownGenerator;
import app.markdown.MarkdownParser;
import app.notes.text.EditorSettings;
import app.notes.text.FontManager;
import app.notes.text.ThemeUtils;
import app.premium.PremiumHelper;
import app.util.IntentUtils;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

public class PreviewDialog extends BaseBottomSheetDialog {

    private static final String INDEX_URL = "file:///android_asset/www/index.html";

    /**
     * Written by the WebView client on page start and read by bridge methods, which run on a
     * WebView thread rather than the UI thread; volatile makes the latest value visible there.
     */
    private volatile String currentUrl;
    private ImageView printButton;
	private NoteEntity note;
	private TextView titleView;
	private WebView webView;
	
	@Override
	public void onBackPressed() {
		// Back first walks the WebView's own history, so a followed web link returns to the
		// preview before the sheet closes.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
    public PreviewDialog(Context context, int themeResId) {
    	super(context);
	}

	private void initViews() {
		titleView = findViewById(R.id.tv_title);
		titleView.setText(getString2(R.string.preview));
		
        printButton = (ImageView) findViewById(R.id.iv_primary_button);
        printButton.setImageResource(R.drawable.ic_print);
        printButton.setVisibility(View.VISIBLE);
        printButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               // Non-premium users get the activation dialog instead of printing.
               if (PremiumHelper.isPremium()) {
                   PdfGenerator.printWebView(webView, getString2(R.string.print));
               } else {
                   PremiumHelper.showActivationDialog(context);
               }
            }
        });
        
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		// Exposes JavascriptBridge to page scripts as the object named Java.
		webView.addJavascriptInterface(new JavascriptBridge(), "Java");
		webView.setBackgroundColor(Color.TRANSPARENT); 
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				currentUrl = url;
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only the bundled page is filled with the note; pages loaded after a link tap are
				// left as they are.
				if (!isIndexPage(url)) {
					return;
				}
				AsyncTaskRunner.execute(new BackgroundTask<String>() {

					@Override
					public String doInBackground() {
						return MarkdownParser.toAbsoluteAssetPaths(MarkdownGenerator.notesToMarkdown(false, note), note);
					}
				}, new TaskCallback<String>() {

					@Override
					public void onPreExecute() {
						try {
							DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
							// Editor text size is in pixels and is divided by density for CSS, for
							// example 42 px at density 2.625 gives 16px.
							evaluateScript(StringUtils.join("javascript:setFontSize('", Float.toString((EditorSettings.getTextSize(context)/displayMetrics.density)), "px')"));
							String filePath = FontManager.getFontPath();
							StringBuilder customFontBuilder = new StringBuilder()
							.append("@font-face {")
							.append("font-family: 'customFont';")
							.append("src: url('").
							append(filePath)
							.append("') format('opentype');").append("}");
							evaluateScript(StringUtils.join("javascript:applyFont('customFont', \"", customFontBuilder, "\")"));
						} catch (Exception ex) {
							AppLog.logException(ex);
						}
					}
					
					@Override
					public void onPostExecute(String b) {
                        applyResult(b);
					}

                    public void applyResult(String b) {
						AppLog.logMessage(className, "result is " + b);
						// The Markdown is escaped before being wrapped in single quotes so that it
						// forms one script string literal.
						String rendered = MarkdownGenerator.escapeJs(b);
						evaluateScript(StringUtils.join("javascript:parse('", rendered, "')"));
						// The shadow base is black on light surfaces (luminance above 0.5) and
						// white on dark ones, at 0.05 alpha.
						int schemeColor = ColorUtils.calculateLuminance(ThemeUtils.getThemeValue(context, R.attr.colorSurface)) > 0.5 ? Color.BLACK : Color.WHITE;
						String backgroundColor = ThemeUtils.getThemeColorHex(context, R.attr.colorSurface);
						String primaryColor = ThemeUtils.getThemeColorHex(context, R.attr.colorAccent);
						String textColorPrimary = ThemeUtils.getThemeColorHex(context, R.attr.textColorPrimary);
						String textColorSecondary = ThemeUtils.getThemeColorHex(context, R.attr.textColorSecondary);
						String shadowColor = new StringBuilder("rgba(").append(ThemeUtils.colorToString(schemeColor, 0.05f)).append(")").toString();
						evaluateScript(StringUtils.join("javascript:setColorStyle('", backgroundColor, "', '", primaryColor, "', '", textColorPrimary, "', '", textColorSecondary, "', '", shadowColor, "')"));
					}
				});
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!TextUtils.isEmpty(url)) {
					if (Patterns.WEB_URL.matcher(url).matches()) {
						view.loadUrl(url);
					} else {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.setData(Uri.parse(url));
							startActivitySafely(intent);
						} catch (Exception ex) {
                            AppLog.logException(ex);
						}
					}
				}
				// Returning true keeps the WebView from loading the URL by itself; web URLs are
				// loaded explicitly and anything else goes to an external activity.
				return true;
			}
		});
		webView.loadUrl(INDEX_URL);
	}

	private static boolean isIndexPage(String url) {
		// Prefix match, so the index page with a query or fragment appended still counts.
		return url != null && url.startsWith(INDEX_URL);
	}
	
    public void evaluateScript(String script) {
		// The result of each script call is only logged.
		webView.evaluateJavascript(script, new ValueCallback<String>() {
			
			public void logResult(String result) {
				AppLog.logMessage(className, result);
			}
			
			@Override
			public void onReceiveValue(String value) {
				logResult(value);
			}
		});
    }
	
	public void setNote(NoteEntity note) {
		this.note = note;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_preview);
        try {
			initViews();
		} catch (Exception ex) {
			AppLog.logException(ex);
		}
	}
	@Override
	protected void onStop() {
		webView.clearHistory();
		webView.destroy();
		super.onStop();
	}
	
	private class JavascriptBridge {
		
		@JavascriptInterface
		public void getResult(String json) {
			// Both bridge methods do nothing unless the index page is showing, so pages reached
			// through links cannot use them.
			if (!isIndexPage(currentUrl)) {
				return;
			}
			IntentUtils.shareText(context, json);
		}
		
		@JavascriptInterface
		public void openAttachment(String path) {
			if (!isIndexPage(currentUrl)) {
				return;
			}
			if (!TextUtils.isEmpty(path)) {
				try {
					// Web links open externally; anything else is treated as URL-encoded, so a
					// path like my%20file.pdf is decoded to my file.pdf before viewing.
					if (URLUtil.isHttpUrl(path) || URLUtil.isHttpsUrl(path)) {
						IntentUtils.openUrl(context, path);
					} else {
						String filePath = URLDecoder.decode(path, StandardCharsets.UTF_8.name());
						IntentUtils.viewFilePath(context, filePath);
					}
				} catch (Exception ex) {
					AppLog.logException(ex);
				}
			}
		}
	}
}
