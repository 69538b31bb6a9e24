/*
 * Robolectric tests of MainActivity: splash cover, link routing, error covers and retry, deep
 * links and the screen extra, the file chooser, back handling and state restore. Robolectric's
 * WebView loads nothing, so the tests call the WebViewClient and WebChromeClient callbacks
 * themselves. They read the results back from the shadow's last loaded URL and started activities.
 * The helpers find views by position in the layout, so reordering the activity's views breaks
 * every test. AppLauncher and PushJobsTest reuse BASE, web and loaded.
 */
package com.cyvodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String BASE = "https://app.portal.example/";
  static final String TOKEN = "Abc_def-0123456789xyz";
  private MainActivity activity;

  /**
   * Keeps the activity in the field that page, cover and coverText read, so a test must launch
   * before calling them.
   */
  private MainActivity launch(Intent intent) {
    return activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static WebView web(Activity a) {
    // The content view's first child is a container whose first child is the WebView; any other
    // layout fails here with a ClassCastException.
    return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  private ShadowWebView page() {
    return shadowOf(web(activity));
  }

  private ViewGroup cover() {
    // The cover is the WebView's sibling at index 1; the tests expect its image at 0, its message
    // text at 1 and, in the error layout, the retry button at 3.
    return (ViewGroup) ((ViewGroup) web(activity).getParent()).getChildAt(1);
  }

  private String coverText(int i) {
    return ((TextView) cover().getChildAt(i)).getText().toString();
  }

  // The page's part: the WebView starts and finishes loading url.
  static void loaded(WebView web, String url) {
    // Started comes before finished, the order a real load reports them; the file chooser test
    // relies on the page being trusted only after this pair for BASE.
    shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    shadowOf(web).getWebViewClient().onPageFinished(web, url);
  }

  // Lets the cover's fade run frame by frame.
  static void settle() {
    // Thirty steps of 100 ms advance the main looper by 3 seconds of clock time, long enough for
    // the cover's fade animation to end.
    for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    // Only the URL and the main-frame flag vary; the other answers are fixed as a plain GET with a
    // gesture, no redirect and no headers.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private static Intent link(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  @Test
  public void launchShowsSplashLoadsPortalAndFadesCover() {
    // A plain launch must load exactly BASE and create the cyvodex_critical notification channel
    // before any page event arrives.
    launch(null);
    assertEquals(BASE, page().getLastLoadedUrl());
    assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("cyvodex_critical"));
    assertNotNull(((ImageView) cover().getChildAt(0)).getDrawable());
    assertEquals("הודעה אחת. כל הקבוצות.", coverText(1));
    loaded(web(activity), BASE);
    settle();
    assertEquals(View.GONE, cover().getVisibility());
  }

  @Test
  public void linksStayInsideOpenOutsideOrAreBlocked() {
    launch(null);
    WebViewClient client = page().getWebViewClient();
    ShadowActivity shadow = shadowOf(activity);
    // These three must return false, so the WebView itself loads them: the same host on an
    // explicit 443 port, and a bare IP address.
    for (String url : new String[]{BASE + "groups", "https://app.portal.example:443/a", "https://203.0.113.9/x"}) {
      assertFalse(url, client.shouldOverrideUrlLoading(web(activity), request(url, true)));
    }
    // Each of these must be consumed and handed on as an ACTION_VIEW intent with the exact URL;
    // getNextStartedActivity removes it from the queue, so each pass checks only its own URL.
    for (String url : new String[]{"https://app.portal.example:8443/", "https://other.example/",
        "http://app.portal.example/", "tel:+972500000000", "mailto:a@b.example", "whatsapp://send?text=hi"}) {
      assertTrue(url, client.shouldOverrideUrlLoading(web(activity), request(url, true)));
      Intent opened = shadow.getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, opened.getAction());
      assertEquals(url, opened.getDataString());
    }
    // intent: and file: links are consumed but nothing is started, so the queue stays empty.
    for (String url : new String[]{"intent://x#Intent;end", "file:///etc/passwd"}) {
      assertTrue(url, client.shouldOverrideUrlLoading(web(activity), request(url, true)));
      assertNull(shadow.getNextStartedActivity());
    }
  }

  @Test
  public void errorsShowOfflineCoverAndRetryReloads() {
    // Launched with the alerts screen, yet retry later reloads plain BASE, not BASE#alerts.
    launch(new Intent().putExtra("screen", "alerts"));
    WebViewClient client = page().getWebViewClient();
    // A 404 on the main frame and a failed sub-resource both leave the splash layout of two
    // children, without the retry button.
    client.onReceivedHttpError(web(activity), request(BASE, true),
        new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
    client.onReceivedError(web(activity), request(BASE + "logo.png", false), null);
    assertEquals(2, cover().getChildCount());

    client.onReceivedError(web(activity), request(BASE, true), null);
    assertEquals("אין חיבור כרגע", coverText(1));
    boolean[] cancelled = {false};
    // The handler subclass only records cancel, proving the activity refuses the certificate error
    // rather than proceeding.
    client.onReceivedSslError(web(activity), new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
    }, null);
    assertTrue(cancelled[0]);
    assertEquals("לא ניתן להתחבר בבטחה", coverText(1));
    client.onReceivedHttpError(web(activity), request(BASE, true),
        new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
    assertEquals("השירות חוזר מיד", coverText(1));
    // A page finishing after an error must not start the fade, so the error cover stays visible
    // after settling.
    client.onPageFinished(web(activity), BASE);
    settle();
    assertEquals(View.VISIBLE, cover().getVisibility());

    Button retry = (Button) cover().getChildAt(3);
    assertEquals("נסה שוב", retry.getText().toString());
    // Clicking retry restores the splash message and reloads BASE.
    retry.performClick();
    assertEquals("הודעה אחת. כל הקבוצות.", coverText(1));
    assertEquals(BASE, page().getLastLoadedUrl());
  }

  @Test
  public void metaFinishLinkLoadsPortalAtItsToken() {
    ActivityController<MainActivity> c =
        Robolectric.buildActivity(MainActivity.class, link("groupos://meta-finish/" + TOKEN)).setup();
    activity = c.get();
    // TOKEN has 21 characters, and its token becomes the URL fragment meta-finish-TOKEN on BASE.
    assertEquals(BASE + "#meta-finish-" + TOKEN, page().getLastLoadedUrl());
    // A five-character token and one with dots in place of underscores are both ignored, leaving
    // the last URL unchanged; the 22-character TOKEN plus 2 is accepted.
    c.newIntent(link("groupos://meta-finish/short"));
    c.newIntent(link("groupos://meta-finish/" + TOKEN.replace('_', '.')));
    assertEquals(BASE + "#meta-finish-" + TOKEN, page().getLastLoadedUrl());
    c.newIntent(link("groupos://meta-finish/" + TOKEN + "2"));
    assertEquals(BASE + "#meta-finish-" + TOKEN + "2", page().getLastLoadedUrl());
  }

  @Test
  public void alertsScreenLoadsPortalAtAlerts() {
    ActivityController<MainActivity> c =
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("screen", "alerts")).setup();
    activity = c.get();
    assertEquals(BASE + "#alerts", page().getLastLoadedUrl());
    // Loading groups directly changes the last loaded URL, so the next assertion proves that the
    // new intent reloaded #alerts.
    web(activity).loadUrl(BASE + "groups");
    c.newIntent(new Intent().putExtra("screen", "alerts"));
    assertEquals(BASE + "#alerts", page().getLastLoadedUrl());
  }

  /**
   * Fixed chooser parameters for one file of any type; createIntent gives the ACTION_GET_CONTENT
   * the activity is expected to start.
   */
  static class Chooser extends WebChromeClient.FileChooserParams {
    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    public int getMode() { return MODE_OPEN; }
    public String[] getAcceptTypes() { return new String[]{"*/*"}; }
    public boolean isCaptureEnabled() { return false; }
    public CharSequence getTitle() { return null; }
    public String getFilenameHint() { return null; }
  }

  // The WebView provider's part, which Robolectric leaves out: the picked file's address.
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class PickedFile {
    @Implementation
    public static Uri[] parseResult(int result, Intent data) {
      // Returns the data's single URI only for RESULT_OK with data present; a cancel or missing
      // data gives null.
      return result == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
    }
  }

  /**
   * Records whether the page's callback was answered at all and with what, since an answer of null
   * must be told apart from no answer.
   */
  static class Answer implements ValueCallback<Uri[]> {
    boolean given;
    Uri[] files;

    public void onReceiveValue(Uri[] value) { given = true; files = value; }
  }

  @Test
  @Config(shadows = PickedFile.class)
  public void fileChooserOnlyForTrustedPage() {
    launch(null);
    WebChromeClient chrome = page().getWebChromeClient();
    Answer untrusted = new Answer(), first = new Answer(), second = new Answer();
    // Starting a page on another host makes the page untrusted, so the chooser is answered at once
    // and no picker is started.
    page().getWebViewClient().onPageStarted(web(activity), "https://other.example/", null);
    chrome.onShowFileChooser(web(activity), untrusted, new Chooser());
    assertTrue(untrusted.given);
    assertNull(shadowOf(activity).getNextStartedActivity());

    loaded(web(activity), BASE);
    chrome.onShowFileChooser(web(activity), first, new Chooser());
    // This pops the first picker from the queue, so the picker read on the next line is the second
    // one.
    assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    // A second request while one is pending answers the first with null and takes over the new
    // picker.
    chrome.onShowFileChooser(web(activity), second, new Chooser());
    assertTrue(first.given);
    assertNull(first.files);
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    assertFalse(second.given);
    // The result goes through PickedFile.parseResult, so RESULT_OK with this data reaches the
    // second callback as a one-element array.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://media/1")));
    assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, second.files);
  }

  @Test
  public void backAsksPageThenHistoryThenFinishes() {
    launch(null);
    activity.onBackPressed();
    // The first back press only asks the page; what happens next waits for the JavaScript answer.
    assertEquals("Boolean(window.cyvodexBack && window.cyvodexBack())", page().getLastEvaluatedJavascript());
    page().setCanGoBack(true);
    // An answer of true means the page handled back itself, so there is no goBack even though
    // history exists.
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, page().getGoBackInvocations());
    activity.onBackPressed();
    // With false and history, the WebView goes back once and the activity stays open.
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, page().getGoBackInvocations());
    assertFalse(activity.isFinishing());
    page().setCanGoBack(false);
    activity.onBackPressed();
    // An answer of null without history counts like false, so the activity finishes.
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void recreatedActivityRestoresWebViewState() {
    launch(new Intent().putExtra("screen", "alerts"));
    // The pushed entry gives the shadow a current URL, so the saved state holds BASE#alerts.
    page().pushEntryToHistory(BASE + "#alerts");
    Bundle saved = new Bundle();
    activity.onSaveInstanceState(saved);
    MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent()).setup(saved).get();
    assertEquals(BASE + "#alerts", web(again).getUrl());
    // A meta-finish link wins over restored state: the token URL is loaded even though the bundle
    // holds #alerts.
    MainActivity linked = Robolectric.buildActivity(MainActivity.class, link("groupos://meta-finish/" + TOKEN))
        .setup(saved).get();
    assertEquals(BASE + "#meta-finish-" + TOKEN, shadowOf(web(linked)).getLastLoadedUrl());
  }
}
