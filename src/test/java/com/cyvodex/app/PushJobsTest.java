/*
 * Tests of the push bridge that the portal page calls and of CyvodexMessagingService, run against
 * the in-memory PushServer over HTTPS. page() loads BASE so that the bridge trusts the page.
 * registered() then runs the full enable flow: session cookie, permission request, grant, and the
 * wait until the server holds the device. Server calls run off the test thread, so results are
 * polled with await or read from PushManager's preferences. One server serves the whole class, so
 * its devices and sent lists carry over between tests.
 */
package com.cyvodex.app;

import static com.cyvodex.app.MainActivityTest.BASE;
import static com.cyvodex.app.MainActivityTest.loaded;
import static com.cyvodex.app.MainActivityTest.web;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import example.notify.PushServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushJobsTest {
  static PushServer server;
  /**
   * Read when each test instance is made, so it is the application of the test about to run.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity activity;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new PushServer("target/notify.p12", "changeit".toCharArray());
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  // The portal page, loaded and trusted, and its bridge.
  private MainActivity.PushBridge page() {
    activity = Robolectric.setupActivity(MainActivity.class);
    loaded(web(activity), BASE);
    // Only works after loaded, which makes BASE the trusted page; the bridge is the object the
    // activity registered under the JavaScript name CyvodexPush.
    return (MainActivity.PushBridge) shadowOf(web(activity)).getJavascriptInterface("CyvodexPush");
  }

  // The user logs in to the portal, which keeps the session cookie.
  private void login(String cookie) {
    // Endpoints that need a session succeed only if a cookie from server.login reaches the server
    // in the Cookie header.
    CookieManager.getInstance().setCookie(BASE, cookie);
  }

  private JSONObject state(MainActivity.PushBridge bridge) throws Exception {
    return new JSONObject(bridge.state());
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Polls every 20 ms for at most 500 tries, about 10 seconds, then asserts once more, so a
    // timeout fails the test instead of passing silently.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
    assertTrue(done.getAsBoolean());
  }

  private void awaitError(String message) throws Exception {
    // Outcome messages, including the one that reports a sent test, are kept under the preference
    // key error.
    await(() -> message.equals(PushManager.prefs(app).getString("error", null)));
  }

  private static String token() {
    String[] token = {null};
    // With the Task stub, the listener runs inside addOnSuccessListener, so token[0] is set before
    // the return; the array lets the lambda write it.
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> token[0] = t);
    return token[0];
  }

  // enable, the user grants the permission, and the server holds the device.
  private MainActivity.PushBridge registered() throws Exception {
    MainActivity.PushBridge bridge = page();
    login(server.login());
    bridge.enable();
    assertEquals(730, shadowOf(activity).getLastRequestedPermission().requestCode);
    // The grant comes before the result callback, since the callback alone does not change what
    // the shadow reports as granted.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(730, new String[]{Manifest.permission.POST_NOTIFICATIONS},
        new int[]{PackageManager.PERMISSION_GRANTED});
    // The device is keyed by PushManager.id; the server adds it only with a valid session and a
    // known or matching secret.
    await(() -> server.devices.containsKey(PushManager.id(app)));
    return bridge;
  }

  @Test
  public void enableRegistersDeviceAfterPermission() throws Exception {
    MainActivity.PushBridge bridge = registered();
    assertEquals(token(), server.devices.get(PushManager.id(app)).getString("token"));
    assertEquals(PushManager.secret(app), server.devices.get(PushManager.id(app)).getString("secret"));
    await(() -> PushManager.prefs(app).getBoolean("registered", false));
    JSONObject state = state(bridge);
    assertTrue(state.getBoolean("enabled"));
    assertTrue(state.getBoolean("permission"));
    assertEquals("", state.getString("error"));
  }

  @Test
  public void syncReportsWhyItCannotRegister() throws Exception {
    MainActivity.PushBridge bridge = page();
    bridge.enable();
    bridge.sync();
    // Each sync reports the first missing step: permission, then login, then the server's refusal.
    assertEquals("יש לאפשר התראות בהגדרות הטלפון", state(bridge).getString("error"));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    bridge.sync();
    assertEquals("יש להתחבר לחשבון Cyvodex", state(bridge).getString("error"));
    // This cookie never came from server.login, so the server answers 401 and no device is stored.
    login("session=expired");
    bridge.sync();
    awaitError("רישום ההתראות לא הצליח. התחבר ונסה שוב.");
    assertFalse(state(bridge).getBoolean("enabled"));
    assertFalse(server.devices.containsKey(PushManager.id(app)));
  }

  @Test
  public void disableDropsDeviceAndShownNotifications() throws Exception {
    MainActivity.PushBridge bridge = registered();
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    notifications.notify("shown", 0, new Notification.Builder(app, "cyvodex_critical")
        .setSmallIcon(R.drawable.ic_notification).build());
    bridge.disable();
    // Shown notifications are cancelled at once, while removal from the server finishes later.
    assertEquals(0, shadowOf(notifications).size());
    assertFalse(state(bridge).getBoolean("enabled"));
    await(() -> !server.devices.containsKey(PushManager.id(app)));
    // The device is already gone, so the server answers 403 and this failure message is stored.
    bridge.disable();
    awaitError("ביטול ההתראות בשרת לא הושלם. נסה שוב עם חיבור לאינטרנט.");
  }

  @Test
  public void testMessageGoesToDeviceToken() throws Exception {
    MainActivity.PushBridge bridge = registered();
    bridge.test();
    awaitError("התראת בדיקה הועברה לשירות ההתראות");
    // The server records the send as the device's current token followed by ": test".
    assertTrue(server.sent.contains(token() + ": test"));
    CookieManager.getInstance().removeAllCookies(null);
    // Without cookies the server answers 401 to the test call, so the failure message is expected.
    bridge.test();
    awaitError("שליחת הבדיקה נכשלה. ודא שחיבור השרת וההרשאה הושלמו.");
  }

  @Test
  public void untrustedPageGetsNothing() throws Exception {
    activity = Robolectric.setupActivity(MainActivity.class);
    MainActivity.PushBridge bridge =
        (MainActivity.PushBridge) shadowOf(web(activity)).getJavascriptInterface("CyvodexPush");
    // A page that was never loaded is untrusted: state is an empty object and the calls below must
    // leave no trace.
    assertEquals("{}", bridge.state());
    bridge.enable();
    bridge.settings();
    bridge.test();
    // Absence cannot be awaited, so a fixed pause gives any background work time to show up before
    // the checks.
    Thread.sleep(300);
    assertEquals("", PushManager.prefs(app).getString("error", ""));
    assertNull(shadowOf(activity).getLastRequestedPermission());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(PushManager.prefs(app).getBoolean("wanted", false));
  }

  @Test
  public void settingsOpensAppNotificationSettings() {
    page().settings();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
    assertEquals("com.cyvodex.app", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void newTokenReachesServerOrUnregisters() throws Exception {
    MainActivity.PushBridge bridge = registered();
    CyvodexMessagingService service = Robolectric.buildService(CyvodexMessagingService.class).create().get();
    service.onNewToken("refreshed");
    // A new token with the device still registered is posted to the server and replaces the stored
    // one.
    await(() -> "refreshed".equals(server.devices.get(PushManager.id(app)).optString("token")));
    bridge.disable();
    await(() -> !server.devices.containsKey(PushManager.id(app)));
    CookieManager.getInstance().removeAllCookies(null);
    bridge.enable();
    // After disable the server no longer holds the device and no session cookie remains, so the
    // refresh fails and registered is cleared.
    service.onNewToken("again");
    awaitError("יש לפתוח את האפליקציה לחידוש חיבור ההתראות");
    assertFalse(PushManager.prefs(app).getBoolean("registered", true));
  }

  @Test
  public void pushShowsNotificationThatOpensAlerts() throws Exception {
    MainActivity.PushBridge bridge = page();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    bridge.enable();
    CyvodexMessagingService service = Robolectric.buildService(CyvodexMessagingService.class).create().get();
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // A message without a notification part shows nothing.
    service.onMessageReceived(new RemoteMessage(null));
    assertEquals(0, shadowOf(notifications).size());
    service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("בוט נותק", "קבוצה 3", "bot-3")));
    // The notification is posted under the message's tag with id 0, so the lookup by bot-3 and 0
    // finds it.
    Notification shown = shadowOf(notifications).getNotification("bot-3", 0);
    assertEquals("cyvodex_critical", shown.getChannelId());
    assertEquals("בוט נותק", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("קבוצה 3", shown.extras.getString(Notification.EXTRA_TEXT));
    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("alerts", tap.getStringExtra("screen"));
    bridge.disable();
    // After disable an incoming push is dropped, so nothing is shown.
    service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("x", "y", "z")));
    assertEquals(0, shadowOf(notifications).size());
  }
}
