/*
 * Sets up Firebase from a JSON config kept in the private "care" preferences, fetches the FCM
 * token, shows a ringing incoming-call notification and acknowledges delivered pushes to the
 * server. init saves the config under fcmCfg and records progress in fcmState. token falls back to
 * init with the saved config when no Firebase app exists, then stores the token under fcmToken.
 * ack later reads that token and sends it with ptToken. ring uses none of this state and only
 * needs a Context.
 */
package com.quaredex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Firebase push setup, FCM token handling and the incoming-call notification. */
public final class Push {
  /**
   * Channel settings are applied only when ring first creates the channel, because Android keeps a
   * channel's sound and vibration once it exists.
   */
  static final String CH_CALL = "care_call2";
  /**
   * Called with a token and an empty error on success, or an empty token and a message on failure.
   */
  interface TokenCb {
    void done(String token, String error);
  }
  private Push() {}

  /**
   * Reminders opens the same "care" file, so keys such as server and ptToken are shared between
   * both classes.
   */
  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("care", Context.MODE_PRIVATE);
  }

  /**
   * Initialise Firebase from the given config, or from the last saved one when none is given.
   * Returns false if there is no usable config or initialisation failed.
   */
  static synchronized boolean init(Context c, String cfg) {
    try {
      // A null or empty argument reuses the saved config, whose default is empty, so a first run
      // with no config returns false on the next line.
      if (cfg == null || cfg.isEmpty()) cfg = prefs(c).getString("fcmCfg", "");
      if (cfg.isEmpty()) return false;
      JSONObject o = new JSONObject(cfg);
      String appId = o.optString("appId"), key = o.optString("apiKey");
      String proj = o.optString("projectId"), sender = o.optString("senderId");
      // All four fields are required, and the config is saved only after this check, so an
      // incomplete config never replaces a saved good one; malformed JSON ends in the catch.
      if (appId.isEmpty() || key.isEmpty() || proj.isEmpty() || sender.isEmpty()) return false;
      prefs(c).edit().putString("fcmCfg", cfg).apply();

      // Firebase is initialised at most once per process, so a new config is only saved here and
      // takes effect after a restart. A change to only the key or sender does not set fcmRestart.
      if (!FirebaseApp.getApps(c).isEmpty()) {
        // Already initialised. If the app or project has changed since, flag a restart.
        FirebaseOptions cur = FirebaseApp.getInstance().getOptions();
        if (!appId.equals(cur.getApplicationId()) || !proj.equals(cur.getProjectId())) {
          prefs(c).edit().putBoolean("fcmRestart", true).apply();
        }
        return true;
      }

      FirebaseOptions opts = new FirebaseOptions.Builder()
          .setApplicationId(appId)
          .setApiKey(key)
          .setProjectId(proj)
          .setGcmSenderId(sender)
          .build();
      FirebaseApp.initializeApp(c.getApplicationContext(), opts);
      prefs(c).edit().putString("fcmState", "ready").apply();
      return true;
    } catch (Throwable t) {
      // Any failure, including a JSON parse error, is recorded as the error class plus its
      // message.
      prefs(c).edit().putString("fcmState", "error: " + t.getClass().getSimpleName() + " " + t.getMessage()).apply();
      return false;
    }
  }

  /** Init Firebase, then fetch the FCM token. Runs `after` once the token request is done. */
  static void initAndToken(Context c, String savedCfg, Runnable after) {
    // The result is ignored because token tries init again from the saved config when no app
    // exists.
    init(c, savedCfg);
    token(c, new TokenCb() {
      public void done(String t, String err) {
        // after runs whether the token request succeeded or failed.
        if (after != null) after.run();
      }
    });
  }

  static void token(Context c, TokenCb cb) {
    try {
      if (FirebaseApp.getApps(c).isEmpty()) {
        if (!init(c, null)) {
          // The reason passed on is the last fcmState, or "not set up" if none was ever stored.
          cb.done("", prefs(c).getString("fcmState", "not set up"));
          return;
        }
      }
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
        public void onComplete(Task<String> task) {
          // Success needs both a finished task and a non-null token before fcmToken is
          // overwritten.
          if (task.isSuccessful() && task.getResult() != null) {
            prefs(c).edit().putString("fcmToken", task.getResult()).putString("fcmState", "ok").apply();
            cb.done(task.getResult(), "");
          } else {
            String err = task.getException() == null ? "no token" : task.getException().getMessage();
            prefs(c).edit().putString("fcmState", "error: " + err).apply();
            cb.done("", err);
          }
        }
      });
    } catch (Throwable e) {
      // Reports exceptions thrown while starting the request, such as from getInstance.
      cb.done("", e.getClass().getSimpleName() + ": " + e.getMessage());
    }
  }

  /** Shows a ringing, full-screen incoming-call notification. */
  static void ring(Context c, String title, String body, String hash, int nid) {
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    if (Build.VERSION.SDK_INT >= 26) {
      if (nm.getNotificationChannel(CH_CALL) == null) {
        NotificationChannel ch = new NotificationChannel(CH_CALL, "Calls (ring)", NotificationManager.IMPORTANCE_HIGH);
        ch.setSound(tone, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.enableVibration(true);
        // Starts at once, then vibrates 800 ms and pauses 600 ms in turn, for four pulses.
        ch.setVibrationPattern(new long[]{0, 800, 600, 800, 600, 800, 600, 800});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
      }
    }
    // Tapping opens the app with the given page hash.
    Intent i = new Intent(c, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("hash", hash == null ? "" : hash);
    // The request code keeps the low 16 bits of nid. For example, 70000 becomes 4464, so ids that
    // agree in those bits share one PendingIntent, and the later call replaces its hash extra.
    PendingIntent pi = PendingIntent.getActivity(c, nid & 0xffff, i,
        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(c, CH_CALL);
    else b = new Notification.Builder(c);
    // The same PendingIntent serves both the tap and the full-screen launch.
    b.setSmallIcon(android.R.drawable.sym_call_incoming)
     .setContentTitle(title).setContentText(body).setAutoCancel(true)
     .setContentIntent(pi).setFullScreenIntent(pi, true)
     .setCategory(Notification.CATEGORY_CALL)
     .setOngoing(false);
    // The timeout exists only from API 26.
    if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(45000);
    // Before channels existed, priority, sound and vibration had to be set on each notification.
    if (Build.VERSION.SDK_INT < 26) {
      b.setPriority(Notification.PRIORITY_MAX).setSound(tone).setVibrate(new long[]{0, 800, 600, 800});
    }
    // Pre-8 devices have no channel: the insistent flag keeps the sound repeating.
    try {
      Notification n = b.build();
      if (Build.VERSION.SDK_INT < 26) n.flags |= Notification.FLAG_INSISTENT;
      // Failures are swallowed so that the wake-lock step below still runs.
      nm.notify(nid, n);
    } catch (Throwable ignore) {}
    // Make sure the screen actually turns on for an incoming call even if it's asleep.
    try {
      PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
      // The lock is taken only when the screen is off. It releases itself after 10 s, and
      // ON_AFTER_RELEASE keeps the screen lit a little longer.
      if (pm != null && !pm.isInteractive())
        pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
            | PowerManager.ON_AFTER_RELEASE, "care:ring").acquire(10000);
    } catch (Throwable ignore) {}
  }

  /** Acknowledge a delivered push to the server. Fire-and-forget on a background thread. */
  static void ack(final Context c, final String id) {
    // Without an id there is nothing to acknowledge, so no thread is started.
    if (id == null || id.isEmpty()) return;
    new Thread(new Runnable() {
      public void run() {
        HttpURLConnection con = null;
        try {
          SharedPreferences p = prefs(c);
          String server = p.getString("server", "https://emr.clinic.example");
          con = (HttpURLConnection) new URL(server + "/api/pt/push.ack").openConnection();
          con.setRequestMethod("POST");
          con.setDoOutput(true);
          con.setConnectTimeout(15000);
          con.setReadTimeout(15000);
          con.setRequestProperty("Content-Type", "application/json");
          // An empty header is sent if no ptToken was ever saved.
          con.setRequestProperty("x-pt-token", p.getString("ptToken", ""));
          byte[] body = new JSONObject().put("id", id).put("token", p.getString("fcmToken", ""))
              .toString().getBytes("UTF-8");
          OutputStream os = con.getOutputStream();
          os.write(body);
          os.close();
          // Reading the status completes the exchange; the code itself is never checked.
          con.getResponseCode();
        } catch (Throwable ignore) { /* best effort */
        } finally { if (con != null) con.disconnect(); }
      }
    }).start();
  }
}
