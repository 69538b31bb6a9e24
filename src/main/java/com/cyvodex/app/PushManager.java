/*
 * Registers this device for push notifications with a remote server and keeps the local state of
 * that registration in a private preferences file. The server knows the device by a generated id
 * and secret, plus the current Firebase token; sync sends them with the session cookie, and token
 * refresh and disable send them without it. Every request runs on one shared background thread.
 * Failures never reach the caller; instead a message is stored under the "error" key, and state()
 * reports it as JSON alongside the "wanted" and "registered" flags.
 */
package com.cyvodex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PushManager {
    private static final String BASE = "https://notify.example";
    /**
     * A single worker thread runs the network calls one at a time, in the order they were
     * submitted, so a disable queued after a sync reaches the server after it.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("cyvodex_push", Context.MODE_PRIVATE);
    }

    /**
     * The method is static synchronized, so it shares the class lock with secret(); two threads
     * asking on first use cannot store two different ids. commit() writes synchronously, so the
     * value is saved before it is returned.
     */
    static synchronized String id(Context c) {
        String v = prefs(c).getString("id", null);
        if (v == null) {
            v = UUID.randomUUID().toString();
            prefs(c).edit().putString("id", v).commit();
        }
        return v;
    }

    /**
     * 32 random bytes in URL-safe Base64 without line breaks give a 44-character string that ends
     * in one padding character, since 32 bytes make 10 full 3-byte groups plus 2 leftover bytes.
     */
    static synchronized String secret(Context c) {
        String v = prefs(c).getString("secret", null);
        if (v == null) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            v = Base64.encodeToString(b, Base64.NO_WRAP | Base64.URL_SAFE);
            prefs(c).edit().putString("secret", v).commit();
        }
        return v;
    }

    /**
     * Holds only the latest message, and each call overwrites the one before. An empty string
     * means no error, which is how the success paths clear it.
     */
    static void error(Context c, String m) {
        prefs(c).edit().putString("error", m).apply();
    }

    /**
     * Below API 33 notifications need no runtime permission. Even with the permission granted, the
     * result is false if the user has turned notifications off for the app.
     */
    public static boolean allowed(Context c) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED)
                && c.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public static void channel(Context c) {
        NotificationChannel ch = new NotificationChannel(
                "cyvodex_critical",
                "תקלות בוטים — דחוף",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("ניתוק, חסימה ותקלות הפצה");
        ch.enableVibration(true);
        // VISIBILITY_PRIVATE hides the notification content on a secure lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    static JSONObject post(String path, JSONObject body, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so any 3xx response fails the status check below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Cyvodex", "1");
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try {
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            // A non-2xx response throws before the body is read. The body must be valid JSON, so
            // an empty reply makes the call fail even with a 2xx status.
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
            try (InputStream i = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = i.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            // Runs on success and on every failure, so the connection is always released.
            c.disconnect();
        }
    }

    static JSONObject identity(Context c) throws Exception {
        return new JSONObject().put("id", id(c)).put("secret", secret(c));
    }

    public static void enable(Activity a) {
        channel(a);
        // "wanted" is saved before the permission prompt, so a later sync() call after the user
        // grants permission goes ahead.
        prefs(a).edit().putBoolean("wanted", true).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // 730 is the request code for the notification permission prompt
            a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 730);
        } else {
            sync(a);
        }
    }

    public static void sync(Context context) {
        // Uses the application context so the asynchronous callbacks below do not keep an Activity
        // alive.
        Context c = context.getApplicationContext();
        if (!prefs(c).getBoolean("wanted", false)) return;
        if (!allowed(c)) {
            error(c, "יש לאפשר התראות בהגדרות הטלפון");
            return;
        }
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    // Alerts turned off while the token was on its way are not registered again.
                    if (!prefs(c).getBoolean("wanted", false)) return;
                    // Without a session cookie the server call is never made, and the device stays
                    // unregistered.
                    String cookie = CookieManager.getInstance().getCookie(MainActivity.BASE);
                    if (cookie == null) {
                        error(c, "יש להתחבר לחשבון Cyvodex");
                        return;
                    }
                    IO.execute(() -> {
                        try {
                            post("/api/push/device", identity(c).put("token", token), cookie);
                            // The device is marked registered only after the server accepts the
                            // request, and any earlier error is cleared.
                            prefs(c).edit().putBoolean("registered", true).putString("error", "").apply();
                        } catch (Exception e) {
                            error(c, "רישום ההתראות לא הצליח. התחבר ונסה שוב.");
                        }
                    });
                })
                .addOnFailureListener(e -> error(c,
                        "לא ניתן לקבל מזהה להתראות. בדוק חיבור לאינטרנט ושירותי Google."));
    }

    public static void newToken(Context context, String token) {
        Context c = context.getApplicationContext();
        if (!prefs(c).getBoolean("wanted", false)) return;
        IO.execute(() -> {
            try {
                // A refreshed token is sent with the id and secret but no cookie. If that fails,
                // the device is marked unregistered, so state() reports enabled=false until sync()
                // succeeds again.
                post("/api/push/device-token", identity(c).put("token", token), null);
            } catch (Exception e) {
                prefs(c).edit().putBoolean("registered", false).apply();
                error(c, "יש לפתוח את האפליקציה לחידוש חיבור ההתראות");
            }
        });
    }

    public static void disable(Context c) {
        Context app = c.getApplicationContext();
        // The local flags are cleared before the server is told, so the app shows notifications as
        // off even if the request below fails. cancelAll() removes any notifications already on
        // screen.
        prefs(app).edit().putBoolean("wanted", false).putBoolean("registered", false).apply();
        app.getSystemService(NotificationManager.class).cancelAll();
        IO.execute(() -> {
            try {
                post("/api/push/device-disable", identity(app), null);
                prefs(app).edit().putString("error", "").apply();
            } catch (Exception e) {
                error(app, "ביטול ההתראות בשרת לא הושלם. נסה שוב עם חיבור לאינטרנט.");
            }
        });
    }

    public static void test(Context c) {
        Context app = c.getApplicationContext();
        // The cookie may be null, in which case the request goes out with no Cookie header. This
        // method does not check "wanted" first.
        String cookie = CookieManager.getInstance().getCookie(MainActivity.BASE);
        IO.execute(() -> {
            try {
                post("/api/push/test", new JSONObject().put("id", id(app)), cookie);
                // The success message is also stored under the "error" key, so the UI reads both
                // outcomes from the same place.
                error(app, "התראת בדיקה הועברה לשירות ההתראות");
            } catch (Exception e) {
                error(app, "שליחת הבדיקה נכשלה. ודא שחיבור השרת וההרשאה הושלמו.");
            }
        });
    }

    public static String state(Context c) {
        try {
            return new JSONObject()
                    .put("supported", true)
                    .put("permission", allowed(c))
                    .put("enabled", prefs(c).getBoolean("wanted", false) && prefs(c).getBoolean("registered", false))
                    .put("error", prefs(c).getString("error", ""))
                    .toString();
        } catch (Exception e) { return "{}"; }
    }
}
