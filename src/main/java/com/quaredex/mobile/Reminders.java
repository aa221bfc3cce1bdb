package com.quaredex.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Medicine reminders. Every time slot of the saved plan is scheduled as its own alarm that rings
 * through the "medicine2" channel. Doses already marked taken or skipped are not rung again.
 */
public class Reminders extends BroadcastReceiver {
  static final String A_FIRE = "care.reminder.";
  static final String A_TAKEN = "care.dose.taken";
  static final String A_SKIP = "care.dose.skip";
  static final String A_SNOOZE = "care.dose.snooze";
  static final String CHANNEL = "medicine2";
  // Maximum number of dose alarms scheduled at once.
  static final int MAX = 160;
  // Request codes: BASE+n for scheduled doses, SNOOZE+.. for snoozed re-rings.
  static final int SNOOZE = 41900;
  static final int BASE = 41000;

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("care", Context.MODE_PRIVATE);
  }

  static String load(Context c) {
    return prefs(c).getString("reminders", "[]");
  }
  static String log(Context c) {
    return prefs(c).getString("remlog", "[]");
  }

  // Reminder settings, stored as JSON; every read falls back to its default.
  static String cfg(Context c) {
    return prefs(c).getString("remcfg", "{}");
  }
  static int cfgInt(Context c, String key, int def, int lo, int hi) {
    // Out-of-range values are clamped, e.g. snooze 0 becomes 1 and 90 becomes 60. Unreadable
    // settings give def.
    try { return Math.max(lo, Math.min(hi, new JSONObject(cfg(c)).optInt(key, def))); }
    catch (Exception e) { return def; }
  }
  static void saveCfg(Context c, String json) {
    // Text that is not a JSON object is dropped and the old settings stay.
    try { new JSONObject(json); prefs(c).edit().putString("remcfg", json).apply(); }
    catch (Exception ignore) {}
  }

  static void save(Context c, String json) {
    prefs(c).edit().putString("reminders", json != null ? json : "[]").apply();
    schedule(c);
  }

  static PendingIntent fire(Context c, int i, String slot, String title) {
    Intent it = new Intent(c, Reminders.class).setAction(A_FIRE + i);
    // slot and title are not used, since only the action and request code matter for matching.
    return PendingIntent.getBroadcast(c, BASE + i, it, flags());
  }
  static int flags() {
    return PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
  }

  // ---- scheduling ----

  static String day(Calendar c) {
    return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
  }

  static boolean done(Context c, String slot) {
    try {
      JSONArray a = new JSONArray(log(c));
      for (int i = a.length() - 1; i >= 0; i--) {
        JSONObject o = a.getJSONObject(i);
        // Any logged outcome other than snooze counts as handled.
        if (slot.equals(o.optString("k")) && !"snooze".equals(o.optString("s"))) return true;
      }
    } catch (Exception ignore) {}
    return false;
  }

  // Exact alarms need the user's permission on Android 12+.
  static boolean exactOk(AlarmManager am) {
    if (Build.VERSION.SDK_INT < 31) return true;
    return am.canScheduleExactAlarms();
  }

  static void at(Context c, AlarmManager am, long when, PendingIntent pi, boolean clock) {
    try {
      if (exactOk(am)) {
        if (clock && Build.VERSION.SDK_INT >= 21) {
          // The system opens this activity from its alarm-clock display.
          PendingIntent show = PendingIntent.getActivity(c, 40998,
              new Intent(c, MainActivity.class), (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
          am.setAlarmClock(new AlarmManager.AlarmClockInfo(when, show), pi);
        } else if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        else am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
        return;
      }
    } catch (SecurityException ignore) { /* exact alarms denied mid-flight */ }
    // Degraded fallback: still fires, may be delayed a few minutes (Doze batching).
    if (Build.VERSION.SDK_INT >= 23) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
    else am.set(AlarmManager.RTC_WAKEUP, when, pi);
  }

  static void schedule(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    // PendingIntent matching ignores extras, so fire() with the same action and request code
    // BASE+i cancels every dose alarm from the previous pass.
    for (int i = 0; i < MAX; i++) am.cancel(fire(c, i, null, null));
    try {
      JSONArray plan = new JSONArray(load(c));
      Calendar now = Calendar.getInstance();
      int n = 0;
      for (int s = 0; s < plan.length() && n < MAX; s++) {
        JSONObject o = plan.getJSONObject(s);
        if (o.optBoolean("off", false)) continue; // reminder switched off
        String from = o.optString("from", ""), until = o.optString("until", "");
        JSONArray times = o.optJSONArray("times");
        JSONArray daysArr = o.optJSONArray("days");
        if (times == null) continue;
        for (int t = 0; t < times.length() && n < MAX; t++) {
          String hm = times.getString(t);
          String[] hms = hm.split(":");
          if (hms.length != 2) continue;
          Calendar cal = Calendar.getInstance();
          // A non-numeric hour or minute throws, and the outer catch ends the whole pass, so later
          // entries stay unscheduled.
          cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
          cal.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
          cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
          // For example, "08:00" at 09:15 becomes 08:00 tomorrow. A time equal to now also moves
          // on.
          if (!cal.after(now)) cal.add(Calendar.DATE, 1); // already passed today -> tomorrow
          // advance to the next eligible day (start range + weekday filter)
          boolean found = false;
          // Looks ahead at most 400 days. If no day fits, or the range ends first, this time is
          // skipped.
          for (int tries = 0; tries < 400 && !found; tries++) {
            // day() is zero-padded year-month-day, so string comparison with from and until
            // follows date order. Both bounds are inclusive.
            String dayStr = day(cal);
            if (!until.isEmpty() && dayStr.compareTo(until) > 0) break; // past the range: give up on this slot
            boolean okDow = daysArr == null || daysArr.length() == 0;
            // days holds 0 for Sunday through 6 for Saturday, one less than Calendar.DAY_OF_WEEK.
            // A missing or empty list allows every day.
            if (!okDow) for (int d = 0; d < daysArr.length(); d++) if (daysArr.optInt(d, -1) == cal.get(Calendar.DAY_OF_WEEK) - 1) { okDow = true; break; }
            if ((from.isEmpty() || dayStr.compareTo(from) >= 0) && okDow) found = true;
            else cal.add(Calendar.DATE, 1);
          }
          if (!found) continue;
          // The slot key is the reminder id (or "r" plus its index), the day and the time, so each
          // dose on each day is logged and checked on its own.
          String slotId = o.optString("id", "r" + s) + "|" + day(cal) + "|" + hm;
          Intent it = new Intent(c, Reminders.class).setAction(A_FIRE + n)
              .putExtra("title", o.optString("title", "Medicine"))
              .putExtra("text", o.optString("text", ""))
              .putExtra("slot", slotId)
              .putExtra("pid", o.optString("pid", ""))
              // Ring style is fixed at scheduling time: the reminder's own value, else the
              // app-wide default.
              .putExtra("ring", ringOf(c, o.optString("ring", "")))
              .putExtra("rep", 1)
              .putExtra("tone", o.optString("tone", ""))
              .putExtra("toneName", o.optString("toneName", ""))
              .putExtra("vib", o.optString("vib", ""));
          PendingIntent pi = PendingIntent.getBroadcast(c, BASE + n, it, flags());
          // Scheduled as an alarm clock unless the ring style is "once".
          at(c, am, cal.getTimeInMillis(), pi,
              !"once".equals(ringOf(c, o.optString("ring", ""))));
          // n counts alarms across all reminders and is also the request-code offset. At most MAX
          // (160) are armed, with codes 41000..41159. Each time gets only its next occurrence, and
          // the following one is armed when it fires.
          n++;
        }
      }
    } catch (Exception ignore) {}
  }

  // Ring style for one reminder: its own value if valid, otherwise the app-wide default.
  static String ringOf(Context c, String per) {
    if ("three".equals(per) || "continuous".equals(per) || "once".equals(per)) return per;
    try {
      String r = new JSONObject(cfg(c)).optString("ring", "three");
      // Only "continuous" or "once" override the default; anything else means "three".
      return ("continuous".equals(r) || "once".equals(r)) ? r : "three";
    } catch (Exception e) {
      return "three";
    }
  }

  /** Rings one dose through AlarmService, or shows a plain notification if that can't start. */
  static void ring(Context c, Intent it) {
    // A missing slot becomes "null", so it still hashes to a valid id.
    String slot = String.valueOf(it.getStringExtra("slot"));
    // The remainder is taken before abs, so the offset stays in 0..4999 even for
    // Integer.MIN_VALUE. For example, hash -12345 gives nid 44345.
    int nid = 42000 + Math.abs(slot.hashCode() % 5000);
    try { AlarmService.start(c, it, nid); }
    catch (Exception e) {
      NotificationManager mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (mgr != null) mgr.notify(nid, build(c, it, nid, false));
    }
  }

  // Dose notification with Taken / Snooze / Skip actions; fullScreen adds AlarmActivity as the
  // full-screen intent.
  static Notification build(Context c, Intent it, int nid, boolean fullScreen) {
    channel(c); // make sure the channel exists
    String title = it.getStringExtra("title"), text = it.getStringExtra("text");
    Intent contentIntent = new Intent(c, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("hash", "#meds");
    PendingIntent pi = PendingIntent.getActivity(c, 40999, contentIntent, flags());
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
    b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
      .setContentTitle(title != null ? title : "Medicine")
      .setContentText(text != null ? text : "")
      .setStyle(new Notification.BigTextStyle().bigText(text != null ? text : ""))
      .setAutoCancel(true).setContentIntent(pi)
      .setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC)
      .addAction(new Notification.Action.Builder(0, "✔ Taken", act(c, A_TAKEN, it, nid)).build())
      .addAction(new Notification.Action.Builder(0, "⏰ Snooze", act(c, A_SNOOZE, it, nid)).build())
      .addAction(new Notification.Action.Builder(0, "Skip", act(c, A_SKIP, it, nid)).build());
    if (Build.VERSION.SDK_INT < 26)
      b.setPriority(Notification.PRIORITY_MAX).setSound(null).setVibrate(new long[]{0});
    if (fullScreen) {
      Intent fi = new Intent(c, AlarmActivity.class).putExtras(it).putExtra("nid", nid)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
      b.setFullScreenIntent(PendingIntent.getActivity(c, 40997, fi, flags()), true);
    }
    return b.build();
  }

  static void channel(Context c) {
    NotificationManager mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (mgr == null || Build.VERSION.SDK_INT < 26 || mgr.getNotificationChannel(CHANNEL) != null) return;
    // High importance, but the channel itself makes no sound and doesn't vibrate.
    NotificationChannel ch = new NotificationChannel(CHANNEL, "Medicine reminders", NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("Time to take your medicine");
    ch.setSound(null, null);
    ch.enableVibration(false);
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    ch.setBypassDnd(true);
    mgr.createNotificationChannel(ch);
  }

  /** Re-rings the same dose after delayMin minutes, passing rep along. */
  static void again(Context c, Intent msg, int delayMin, int rep) {
    final AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    // The re-ring gets its own notification id when it fires, so nid is not forwarded.
    String slot = String.valueOf(msg.getStringExtra("slot"));
    // The slot is part of the action, so snoozes of different doses stay apart even when their
    // request codes meet; a later re-ring of the same dose replaces the earlier one.
    Intent later = new Intent(c, Reminders.class).putExtras(msg).setAction("care.reminder.again." + slot);
    later.removeExtra("nid");
    later.putExtra("rep", rep);
    PendingIntent pi = PendingIntent.getBroadcast(c,
        SNOOZE + Math.abs(slot.hashCode() % 50), later, flags());
    // The long multiply keeps large delays from overflowing int, e.g. 10 min is 600000 ms. On API
    // 21+ with exact alarms allowed, a re-ring is always set as an alarm clock.
    at(c, am, System.currentTimeMillis() + delayMin * 60000L, pi, true);
  }

  static PendingIntent act(Context c, String action, Intent msg, int nid) {
    Intent it = new Intent(c, Reminders.class).setAction(action).putExtras(msg).putExtra("nid", nid);
    // Each action and notification id gets its own request code, so the three buttons don't
    // overwrite one another's extras under FLAG_UPDATE_CURRENT.
    return PendingIntent.getBroadcast(c, (action + nid).hashCode(), it, flags());
  }

  @Override
  public void onReceive(Context c, Intent intent) {
    String a = intent.getAction() == null ? "" : intent.getAction();
    if (a.startsWith(A_FIRE)) {
      String slot = intent.getStringExtra("slot");
      if (slot == null || !done(c, slot)) ring(c, intent); // don't re-ring an already-handled dose
      // Re-arms after every fire, which sets the next occurrence of the slot that just rang.
      schedule(c);
    } else if (A_TAKEN.equals(a) || A_SKIP.equals(a) || A_SNOOZE.equals(a)) {
      // Stop the ringing and clear the notification, then log the outcome.
      AlarmService.stop(c);
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(intent.getIntExtra("nid", 0));
      mark(c, intent.getStringExtra("slot"),
          A_TAKEN.equals(a) ? "taken" : A_SKIP.equals(a) ? "skip" : "snooze",
          intent.getStringExtra("pid"), intent.getStringExtra("title"));
      // Snooze re-rings after the configured interval (remcfg.snooze, 1-60 min, default 10).
      if (A_SNOOZE.equals(a)) again(c, intent, cfgInt(c, "snooze", 10, 1, 60), 1);
    } else { // any other broadcast (e.g. BOOT_COMPLETED): re-arm and sync
      schedule(c); sync(c);
      if (Intent.ACTION_BOOT_COMPLETED.equals(a)) LiveService.startIfWanted(c);
    }
  }

  static void mark(Context c, String slot, String status) {
    mark(c, slot, status, "", "");
  }

  static synchronized void mark(Context c, String slot, String status, String pid, String name) {
    if (slot == null || slot.isEmpty()) return;
    try {
      JSONArray a = new JSONArray(log(c)), kept = new JSONArray();
      for (int i = Math.max(0, a.length() - 1500); i < a.length(); i++) { // bounded, newest kept
        JSONObject o = a.getJSONObject(i);
        // Taken or skip removes older entries for the same slot, keeping one outcome per dose;
        // snooze entries are only appended. Only the newest 1500 entries are read, so the log
        // holds at most 1501.
        if (!(slot.equals(o.optString("k")) && !"snooze".equals(status))) kept.put(o);
      }
      kept.put(new JSONObject().put("k", slot).put("s", status).put("at", System.currentTimeMillis())
          .put("pid", pid == null ? "" : pid).put("name", name == null ? "" : name));
      prefs(c).edit().putString("remlog", kept.toString()).apply();
      // Snoozes are never sent, so they don't trigger a sync.
      if (!"snooze".equals(status)) sync(c);
    } catch (Exception ignore) {}
  }

  /** Sends taken/skipped dose outcomes newer than the last sent one, together with the current
   *  plan, to the server on a background thread. */
  static void sync(Context c) {
      final SharedPreferences p = prefs(c);
      final String tok = p.getString("ptToken", ""), server = p.getString("server", "https://emr.clinic.example");
      if (tok.isEmpty() || server.isEmpty()) return;
      new Thread(new Runnable() {
        public void run() {
          try {
            long last = p.getLong("remSent", 0);
            JSONArray a = new JSONArray(log(c)), items = new JSONArray();
            long newest = last;
            for (int i = 0; i < a.length(); i++) { JSONObject o = a.getJSONObject(i);
              // remSent is the newest "at" the server has accepted. Only later entries that are
              // not snoozes are sent.
              if (o.optLong("at") > last && !"snooze".equals(o.optString("s"))) { items.put(o); newest = Math.max(newest, o.optLong("at")); } }
            if (items.length() == 0) return;
            HttpURLConnection con = (HttpURLConnection) new URL(server + "/api/pt/doses.sync").openConnection();
            con.setRequestMethod("POST"); con.setDoOutput(true);
            con.setConnectTimeout(15000); con.setReadTimeout(20000);
            con.setRequestProperty("Content-Type", "application/json"); con.setRequestProperty("x-pt-token", tok);
            byte[] body = new JSONObject().put("items", items).put("plan", new JSONArray(load(c)))
                .toString().getBytes("UTF-8");
            try {
              OutputStream os = con.getOutputStream(); os.write(body); os.close();
              if (con.getResponseCode() == 200) {
                p.edit().putLong("remSent", newest).apply(); // advanced only on success
              }
            } finally { con.disconnect(); }
          } catch (Exception ignore) { /* network error: remSent stays, so the items are retried next time */ }
        }
      }).start();
  }
}
