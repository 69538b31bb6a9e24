/*
 * Hosts the web app from BASE in a single WebView, with a cover view stacked above it. The cover
 * shows a splash until the first page finishes, or an offline panel with a retry button when the
 * main frame fails. Links outside ours are handed to other apps. PushBridge lets page script drive
 * PushManager, but only while trustedPage is set, and the WebViewClient callbacks update that flag
 * on each navigation. A deep-link token or a "screen" extra picks the URL fragment that is loaded.
 * The file chooser runs through startActivityForResult, with the pending callback held in
 * pickCallback.
 */
package com.cyvodex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

public class MainActivity extends Activity {

  static final String BASE = "https://app.portal.example/";
  /**
   * This request code routes a picker result back to pickCallback in onActivityResult.
   */
  private static final int PICK = 731;
  private static final int SPLASH = Color.rgb(238, 249, 242);
  private WebView web;
  /**
   * The pending chooser callback. It is given null when it is replaced or its picker fails to
   * start.
   */
  private ValueCallback<Uri[]> pickCallback;
  /**
   * Volatile because bridge methods run on a WebView background thread, while the client callbacks
   * write this field on the UI thread.
   */
  private volatile boolean trustedPage = false;
  /**
   * Set by the error callbacks so that onPageFinished does not fade away the offline cover they
   * just showed.
   */
  private boolean pageFailed = false;
  private FrameLayout root;
  private LinearLayout cover;

  // Only the app's own host over HTTPS on the default port stays inside the WebView.
  private static boolean ours(Uri uri) {
    String host = uri.getHost();
    return "https".equals(uri.getScheme()) &&
        (("app.portal.example".equals(host) || "203.0.113.9".equals(host))
            && (uri.getPort() == -1 || uri.getPort() == 443));
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    colorBars(true);
    root = new FrameLayout(this);
    root.setBackgroundColor(SPLASH);
    // Pads the root by the system bar and cutout insets so the content stays clear of them. Older
    // releases read the per-side system window insets instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      root.setOnApplyWindowInsetsListener((v, i) -> {
        Insets ins = i.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        v.setPadding(ins.left, ins.top, ins.right, ins.bottom);
        return i;
      });
    } else {
      root.setOnApplyWindowInsetsListener((v, i) -> {
        v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(),
            i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
        return i;
      });
    }
    PushManager.channel(this);
    web = new WebView(this);
    // Page script reaches the bridge as window.CyvodexPush.
    web.addJavascriptInterface(new PushBridge(), "CyvodexPush");
    WebView.setWebContentsDebuggingEnabled(false);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSafeBrowsingEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setSupportMultipleWindows(false);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri uri = req.getUrl();
        // Returning false lets the WebView load the link itself, and returning true stops the
        // WebView from loading it.
        if (ours(uri)) return false;
        String scheme = uri.getScheme();
        if ("https".equals(scheme) || "http".equals(scheme) || "tel".equals(scheme)
            || "mailto".equals(scheme) || "whatsapp".equals(scheme)) {
          // When no app can handle the link, the exception is swallowed. Other schemes are dropped
          // silently, yet true is still returned.
          try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
        }
        return true;
      }

      @Override
      public void onPageStarted(WebView v, String url, Bitmap favicon) {
        pageFailed = false;
        // Reset at every page start, so the bridge is shut off as soon as a navigation leaves
        // BASE.
        trustedPage = url.startsWith(BASE);
      }

      @Override
      public void onPageFinished(WebView v, String url) {
        CookieManager.getInstance().flush();
        if (url.startsWith(BASE)) {
          trustedPage = true;
          PushManager.sync(MainActivity.this);
        }
        // The splash fades only after a successful load. It waits 1500 ms, fades over 300 ms, then
        // switches the bar and root colours to the post-splash colour.
        if (!pageFailed && cover.getVisibility() == View.VISIBLE) {
          cover.animate().alpha(0f).setStartDelay(1500).setDuration(300).withEndAction(() -> {
            cover.setVisibility(View.GONE);
            colorBars(false);
            root.setBackgroundColor(Color.rgb(245, 248, 246));
          }).start();
        }
      }

      @Override
      public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Failing subresources are ignored. Only the main document brings up the offline cover.
        if (req.isForMainFrame()) {
          pageFailed = true;
          showOffline("אין חיבור כרגע",
              "ודא שיש חיבור לאינטרנט ונסה שוב.");
        }
      }

      @Override
      public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError err) {
        // cancel refuses the certificate, so the load never goes on.
        handler.cancel();
        pageFailed = true;
        showOffline("לא ניתן להתחבר בבטחה",
            "נסה שוב בעוד רגע. אם התקלה נמשכת, פנה למנהל.");
      }

      @Override
      public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse res) {
        // Only 5xx answers for the main document show the offline cover. 4xx pages are shown as
        // the server sent them.
        if (req.isForMainFrame() && res.getStatusCode() >= 500) {
          pageFailed = true;
          showOffline("השירות חוזר מיד",
              "השרת אינו זמין כרגע. נסה שוב בעוד רגע.");
        }
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // Pages outside BASE get an empty result, and true is returned so the WebView does not
        // open its own chooser.
        if (!trustedPage) { cb.onReceiveValue(null); return true; }
        if (pickCallback != null) pickCallback.onReceiveValue(null);
        pickCallback = cb;
        try {
          startActivityForResult(p.createIntent(), PICK);
        } catch (Exception e) {
          pickCallback = null;
          cb.onReceiveValue(null);
        }
        return true;
      }
    });

    // The cover is added after the WebView, so the FrameLayout draws it on top.
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    cover = new LinearLayout(this);
    cover.setOrientation(LinearLayout.VERTICAL);
    cover.setGravity(Gravity.CENTER);
    cover.setBackground(splashBackground());
    root.addView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    showLoading();
    setContentView(root);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // On Android 13 and later, back goes through this dispatcher. Older releases reach goBack
      // through onBackPressed.
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }
    String meta = metaFinish(getIntent());
    // Saved history is restored only when no token arrives. Otherwise the load is
    // BASE#meta-finish-<token>, BASE#alerts when screen is "alerts", or plain BASE.
    if (state != null && meta == null) web.restoreState(state);
    else web.loadUrl(BASE + (meta != null ? "#meta-finish-" + meta
        : "alerts".equals(getIntent().getStringExtra("screen")) ? "#alerts" : ""));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Updates the stored intent so that later getIntent calls see this one.
    setIntent(intent);
    String meta = metaFinish(intent);
    if (meta != null) {
      web.loadUrl(BASE + "#meta-finish-" + meta);
      return;
    }
    // Any other intent leaves the current page as it is.
    if ("alerts".equals(intent.getStringExtra("screen"))) web.loadUrl(BASE + "#alerts");
  }

  // Token from a groupos://meta-finish/<token> deep link, if well-formed.
  private static String metaFinish(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    if (uri == null || !"groupos".equals(uri.getScheme())
        || !"meta-finish".equals(uri.getHost())) return null;
    String token = uri.getLastPathSegment();
    return token != null && token.matches("[A-Za-z0-9_-]{20,64}") ? token : null;
  }

  @Override
  protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code == PICK && pickCallback != null) {
      pickCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
      // Cleared so that a later chooser does not complete this callback a second time.
      pickCallback = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] p, int[] r) {
    super.onRequestPermissionsResult(code, p, r);
    // A result for request code 730 triggers a push state resync.
    if (code == 730) PushManager.sync(this);
  }

  private int dp(int value) {
    // For example, 14 dp at density 2.0 rounds to 28 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private Drawable splashBackground() {
    GradientDrawable background = new GradientDrawable();
    background.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    background.setColors(new int[]{
        Color.WHITE,
        SPLASH,
        Color.rgb(214, 240, 225)
    });
    background.setGradientCenter(0.5f, 0.4f);
    // The radius is three quarters of the screen height in pixels, centred slightly above the
    // middle.
    background.setGradientRadius(getResources().getDisplayMetrics().heightPixels * 0.75f);
    return background;
  }

  private void colorBars(boolean coverShown) {
    int color = coverShown ? SPLASH : Color.rgb(245, 248, 246);
    getWindow().setStatusBarColor(color);
    getWindow().setNavigationBarColor(color);
    View decor = getWindow().getDecorView();
    // ORs the light-bar flags into the existing ones, which keeps other flags and gives dark icons
    // on the pale bars.
    decor.setSystemUiVisibility(decor.getSystemUiVisibility()
        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
  }

  private void center(TextView view) {
    view.setGravity(Gravity.CENTER);
    view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    // Always adds to cover, so it only suits cover children.
    cover.addView(view, params);
  }

  private void logo() {
    // For example, a 1080 px wide screen at density 3 gives min(778, 900), which is 778 px.
    int side = Math.min(Math.round(getResources().getDisplayMetrics().widthPixels * 0.72f), dp(300));
    ImageView icon = new ImageView(this);
    icon.setImageResource(R.drawable.groupos_logo);
    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    icon.setAdjustViewBounds(true);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    params.bottomMargin = dp(14);
    cover.addView(icon, params);
  }

  private void showLoading() {
    // The cover is rebuilt from scratch. Alpha is reset because an earlier fade may have left it
    // at 0.
    cover.removeAllViews();
    cover.setAlpha(1f);
    cover.setVisibility(View.VISIBLE);
    colorBars(true);
    logo();
    TextView s = new TextView(this);
    s.setText("הודעה אחת. כל הקבוצות.");
    s.setTextColor(Color.rgb(11, 107, 79));
    s.setTextSize(14);
    s.setPadding(0, dp(8), 0, 0);
    center(s);
  }

  private void showOffline(String title, String message) {
    runOnUiThread(() -> {
      // Cancelling stops a pending fade from hiding this panel. The delay is cleared because the
      // animator keeps it for its next run.
      cover.animate().cancel();
      cover.animate().setStartDelay(0);
      cover.removeAllViews();
      cover.setAlpha(1f);
      cover.setVisibility(View.VISIBLE);
      colorBars(true);
      logo();
      TextView t = new TextView(this);
      t.setText(title);
      t.setTextSize(21);
      t.setTextColor(Color.rgb(17, 27, 33));
      t.setPadding(0, dp(22), 0, 0);
      center(t);
      TextView m = new TextView(this);
      m.setText(message);
      m.setTextSize(13);
      m.setGravity(Gravity.CENTER);
      m.setTextColor(Color.rgb(84, 101, 111));
      m.setPadding(dp(24), dp(12), dp(24), dp(20));
      center(m);
      Button b = new Button(this);
      b.setText("נסה שוב");
      b.setOnClickListener(v -> {
        showLoading();
        // Retry reloads the bare BASE, which drops any fragment the first load had.
        web.loadUrl(BASE);
      });
      cover.addView(b);
    });
  }

  // The page may handle back itself; otherwise navigate history or close.
  private void goBack() {
    // The callback receives the script result as JSON text. Only "true" counts as handled, so a
    // page without cyvodexBack falls back to history or closes the activity.
    web.evaluateJavascript("Boolean(window.cyvodexBack && window.cyvodexBack())", handled -> {
      if (!"true".equals(handled)) {
        if (web.canGoBack()) web.goBack();
        else finish();
      }
    });
  }

  @Override
  public void onBackPressed() {
    goBack();
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Writes the history that onCreate later reads with restoreState.
    web.saveState(out);
  }

  @Override
  protected void onPause() {
    super.onPause();
    web.onPause();
    // Flushes cookies to storage so the session outlasts the process.
    CookieManager.getInstance().flush();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
  }

  @Override
  protected void onDestroy() {
    // The WebView is destroyed before the activity itself is torn down.
    web.destroy();
    super.onDestroy();
  }

  // JavaScript bridge; every call is ignored unless a trusted page is loaded.
  public class PushBridge {

    @JavascriptInterface
    public String state() {
      // Untrusted pages get an empty JSON object instead of the real state.
      return trustedPage ? PushManager.state(MainActivity.this) : "{}";
    }

    @JavascriptInterface
    public void sync() {
      // Bridge calls arrive off the UI thread, so the PushManager work is posted to it.
      if (trustedPage) runOnUiThread(() -> PushManager.sync(MainActivity.this));
    }

    @JavascriptInterface
    public void enable() {
      if (trustedPage) runOnUiThread(() -> PushManager.enable(MainActivity.this));
    }

    @JavascriptInterface
    public void disable() {
      if (trustedPage) runOnUiThread(() -> PushManager.disable(MainActivity.this));
    }

    @JavascriptInterface
    public void test() {
      if (trustedPage) runOnUiThread(() -> PushManager.test(MainActivity.this));
    }

    @JavascriptInterface
    public void settings() {
      // Opens the system notification settings screen for this app's own package.
      if (trustedPage) runOnUiThread(() -> startActivity(
          new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
    }
  }
}
