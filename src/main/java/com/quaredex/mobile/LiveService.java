package com.quaredex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** CARE alerts — a foreground service that keeps alerts coming while the app is closed.
 *
 *  The worker polls the patient alert endpoint for every watched patient and posts
 *  notifications for hospital replies, called tokens, "coming soon" turns, teleconsult
 *  payment results, video calls, ready lab reports and new app versions.
 *
 *  streamLoop reads the staff event stream and alerts on these events:
 *      call      — someone rings a video call / starts a conference
 *      chat      — a new message (skips a user's own messages)
 *      appt      — booking / cancellation from the app
 *      telepay   — online consultation paid, needs confirmation
 *      labready  — lab report ready
 *      queue     — a token newly waiting for this doctor
 *      ptpending — a phone is waiting for approval
 *
 *  The stream re-opens itself every 30 min, backs off on errors and stops when
 *  the user is signed out.
 */
public class LiveService extends Service {
    /**
     * Channel ids are stored by the system on first creation, so renaming one creates a new
     * channel and leaves the old one in the user's settings.
     */
    static final String CH_LIVE = "care_live", CH_MSG = "care_msg", CH_QUEUE = "care_queue", CH_NET = "care_net";
    /**
     * ID_NET is shared by the trouble notice and the signed-out notice, so each replaces the
     * other; up() cancels that id.
     */
    static final int ID_FG = 52000, ID_NET = 52001;

    static volatile boolean appVisible = false;       // app on screen → it alerts itself
    static volatile boolean ptWaiting = false;        // a phone awaits approval / teleconsults open → poll faster
    static volatile long lastEventAt = 0;             // when the stream last delivered a non-queue event

    private volatile boolean running = false;
    private Thread worker, streamer;
    private HttpURLConnection conn;
    private long downSince = 0;                       // when continuous trouble began (0 = well)
    private boolean downShown = false;                // our "line broken" notice is up
    /**
     * Holds entry id strings and is replaced as a whole on every successful queue reading.
     */
    private final java.util.Set seenWaiting = new java.util.HashSet();   // waiting queue entries from the last reading
    private boolean queueFirst = true;                // first reading only primes the set; later new waits alert
    /**
     * Starts above the fixed ids 52000, 52001, 52010 and 52011; each booking or lab alert takes
     * the next value, so none replaces another.
     */
    private int nextId = 52100;                       // unique ids for message notifications

    static Notification.Builder base(Context c, String channel) {
        // The channel constructor exists only from API 26; older phones ignore the channel and use
        // priority and defaults set in show().
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, channel) : new Notification.Builder(c);
    }

    /** Create the notification channels if they are missing. care_live is MIN —
     *  it only carries the silent persistent notice; each event posts its own
     *  notification on care_msg / care_queue / care_net. */
    static void channels(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An existing channel is left untouched, so changing importance or vibration here does not
        // reach phones that already have it.
        if (nm.getNotificationChannel(CH_LIVE) == null) {
            NotificationChannel ch = new NotificationChannel(CH_LIVE, "CARE alerts are on",
                NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            ch.setDescription("Keeps the connection for alerts");
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CH_MSG) == null) {
            NotificationChannel ch = new NotificationChannel(CH_MSG, "Messages, bookings & reports",
                NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CH_QUEUE) == null) {
            NotificationChannel ch = new NotificationChannel(CH_QUEUE, "Token & queue",
                NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            // Alternating off/on milliseconds starting with a delay: no delay, buzz 400, pause
            // 200, buzz 400, pause 200, buzz 600, about 1.8 s in all.
            ch.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 600});
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CH_NET) == null)
            nm.createNotificationChannel(new NotificationChannel(CH_NET, "Server & internet",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Trouble reaching the server. After 90 s of continuous trouble, and only
     *  while the app is not on screen, warn once — telling apart a phone without
     *  internet from a server that does not answer. */
    private void down() {
        long now = System.currentTimeMillis();
        // Only the first failure sets the start; later failures keep it until up() resets it to 0.
        if (downSince == 0) downSince = now;
        // Example: failures at 0 s and 95 s warn at the second call. If the app is on screen at
        // that moment, the warning waits for the next failure after it is hidden. downShown keeps
        // it to one notice per outage.
        if (!downShown && now - downSince > 90_000 && !appVisible) {
            downShown = true;
            notify(CH_NET,
                online() ? "\u26A0\uFE0F CARE server not reachable" : "\u26A0\uFE0F No internet on this phone",
                online()
                    ? "The hospital's CARE server does not answer \u2014 check the server PC and its internet. Alerts come back by themselves."
                    : "Alerts come back when the phone is online again.",
                "", ID_NET);
        }
    }

    /** Alert from one event — skips what the app delivers itself (while it is open)
     *  and, for chat, a user's own messages + threads not theirs. */
    private void handle(String ev, String text) {
        // Static so the rest of the app can read it.
        if (!"queue".equals(ev)) lastEventAt = System.currentTimeMillis();   // the line is alive (queue-only readings don't count)
        if (appVisible) {
            // The app is open and alerts itself; queue readings still keep
            // seenWaiting and queueFirst up to date.
            if ("queue".equals(ev)) readQueue(text, false);
            return;
        }
        try {
            SharedPreferences p = prefs(this);
            String me = p.getString("alertsUser", ""), role = p.getString("alertsRole", ""), myDoc = p.getString("alertsDoc", "");
            boolean admin = "admin".equals(role), desk = "frontdesk".equals(role) || "staff".equals(role);
            if ("call".equals(ev)) {
                // Only a ring (ev:ring) alerts.
                JSONObject o = new JSONObject(text);
                if (!"ring".equals(o.optString("ev"))) return;
                JSONObject fr = o.optJSONObject("from");
                String who = fr != null ? fr.optString("name", "Someone") : "Someone";
                boolean isConf = "conf".equals(o.optString("kind"));
                String title = isConf ? o.optString("title", "Staff video conference") : who + " is calling";
                notify(CH_MSG, "\uD83D\uDCF9 " + title,
                    isConf ? ("Started by " + who + " \u2014 tap to join") : "Video call \u2014 tap to answer",
                    "#call/" + o.optString("room"), ("call" + o.optString("room")).hashCode());
            } else if ("chat".equals(ev)) {
                JSONObject o = new JSONObject(text);
                // A payload without "ev" counts as a new message.
                if (!"chat:new".equals(o.optString("ev", "chat:new"))) return;
                JSONObject from = o.optJSONObject("from");
                // With an empty alertsUser, a sender without an id also matches and is skipped.
                if (from != null && me.equals(from.optString("id"))) return;   // my own message echoing back
                String kind = o.optString("kind"), threadDesk = o.optString("desk");
                boolean mine = false;
                // Group and staff threads are checked before admin, so an admin sees staff threads
                // only as a listed member.
                if ("group".equals(kind)) mine = true;
                else if ("staff".equals(kind)) {
                    org.json.JSONArray arr = o.optJSONArray("members");
                    mine = false;
                    if (arr != null) for (int i = 0; i < arr.length(); i++) if (me.equals(arr.optString(i))) mine = true;
                } else if (admin) mine = true;
                else if ("patient".equals(kind)) {
                    String docId = o.optString("doctorId");
                    // An empty doctorId on either side counts as a match.
                    if ("doctor".equals(threadDesk))        mine = "doctor".equals(role) && (docId.isEmpty() || myDoc.isEmpty() || docId.equals(myDoc));
                    else if ("reception".equals(threadDesk)) mine = desk;
                    else if ("lab".equals(threadDesk))       mine = "labtech".equals(role);
                    else if ("pharmacy".equals(threadDesk))  mine = "pharmacist".equals(role);
                    else if ("nurse".equals(threadDesk))     mine = "nurse".equals(role);
                }
                if (!mine) return;
                notify(CH_MSG, "\uD83D\uDCAC " + (from != null ? (from.optString("name")
                        + ("patient".equals(from.optString("type")) ? " (patient)" : "")) : "Chat"),
                    o.optString("text"), "#thread/" + o.optString("thread"), ("chat" + o.optString("thread")).hashCode());
            } else if ("appt".equals(ev)) {
                JSONObject o = new JSONObject(text);
                if (!"Care-Connect".equals(o.optString("by"))) return;         // only bookings made in the Care-Connect app
                // An empty alertsDoc sees every app booking; a booking without doctorId does not
                // match a doctor whose alertsDoc is set.
                boolean docOK = "doctor".equals(role) && (myDoc.isEmpty() || myDoc.equals(o.optString("doctorId")));
                if (!admin && !desk && !docOK) return;
                String title = "cancelled".equals(o.optString("op")) ? "\uD83D\uDCC5 Appointment cancelled"
                             : ("Website".equals(o.optString("by")) ? "\uD83C\uDF10 New booking from the website" : "\uD83D\uDCC5 New appointment from the app");
                notify(CH_MSG, title, o.optString("name") + " \u00B7 " + o.optString("date") + " "
                    + o.optString("time") + (o.optString("doctorName").isEmpty() ? "" : " \u00B7 " + o.optString("doctorName")),
                    "#appts", nextId++);
            } else if ("telepay".equals(ev)) {
                JSONObject o = new JSONObject(text);
                String docId = o.optString("doctorId");
                // Unlike bookings, a payment without doctorId reaches every doctor.
                boolean docOK = ("doctor".equals(role) && (docId.isEmpty() || myDoc.isEmpty() || docId.equals(myDoc)));
                if (!admin && !desk && !docOK) return;
                notify(CH_MSG, "\uD83D\uDCB3 Online consultation paid \u2014 please confirm", o.optString("name") + " \u00B7 \u20B9"
                    + o.optString("fee") + " \u00B7 UPI ref. " + o.optString("utr"), "#tele", ("tp" + o.optString("id")).hashCode());
            } else if ("labready".equals(ev)) {
                JSONObject o = new JSONObject(text);
                boolean docOK = ("doctor".equals(role) && (myDoc.isEmpty() || o.optString("doctorId").isEmpty() || myDoc.equals(o.optString("doctorId"))));
                // Reception and other desk roles get no lab alerts here.
                if (!docOK && !admin) return;
                String pid = o.optString("patientId");
                notify(CH_MSG, "\uD83E\uDDEA Lab report ready", o.optString("patientName")
                    + (o.optString("no").isEmpty() ? "" : " \u00B7 " + o.optString("no")),
                    pid.isEmpty() ? "" : "#p/" + pid, nextId++);
            } else if ("ptpending".equals(ev)) {
                JSONObject o = new JSONObject(text);
                // A missing "n" counts as 1; the fixed id keeps one pending-approval notice at a
                // time.
                if ((admin || desk) && o.optInt("n", 1) > 0)
                    notify(CH_MSG, "\uD83D\uDCF2 Care-Connect: a new phone waits for approval", "Open the patient \u2192 App code to approve", "", 52010);
            } else if ("queue".equals(ev)) {
                readQueue(text, "doctor".equals(role));
            }
        } catch (Exception ignored) {}
    }

    /** Tracks the waiting queue entries. The first reading only fills the set;
     *  after that, when notifyNew is set, each entry that newly starts waiting
     *  gets one "is waiting" alert. */
    private void readQueue(String text, boolean notifyNew) {
        try {
            SharedPreferences p = prefs(this);
            String myDoc = p.getString("alertsDoc", "");
            org.json.JSONArray q = new JSONObject(text).optJSONArray("entries");
            if (q == null) return;
            java.util.Set now = new java.util.HashSet();
            for (int i = 0; i < q.length(); i++) {
                JSONObject t = q.getJSONObject(i);
                if (!"waiting".equals(t.optString("status"))) continue;
                // Only this doctor's tokens; an empty or "any" doctorId is shared.
                String did = t.optString("doctorId");
                // An empty alertsDoc accepts every waiting entry.
                if (!myDoc.isEmpty() && !did.isEmpty() && !"any".equals(did) && !myDoc.equals(did)) continue;
                String eid = t.optString("id");
                now.add(eid);
                if (notifyNew && !queueFirst && !seenWaiting.contains(eid))
                    notify(CH_QUEUE, "\uD83C\uDFAB Token " + t.optString("token") + " is waiting",
                        t.optString("name"), "#queue", ("q" + eid).hashCode());
            }
            // Only entries waiting in this reading are kept, so one that leaves waiting and later
            // returns alerts again. An exception earlier leaves the set and queueFirst as they
            // were.
            seenWaiting.clear(); seenWaiting.addAll(now);
            queueFirst = false;
        } catch (Exception ignored) {}
    }

    private static String hospital(Context c) { String n = prefs(c).getString("hospital", ""); return n.isEmpty() ? "The hospital" : n; }
    static PendingIntent openApp(Context c, String hash) {
        Intent i = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("hash", hash == null ? "" : hash);
        // The request code follows the hash so different targets keep separate intents. Android 12
        // and later require a mutability flag.
        return PendingIntent.getActivity(c, (hash == null ? "" : hash).hashCode() & 0xffff, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    void notify(String channel, String title, String text, String hash, int id) {
        show(this, channel, title, text, hash, id);
    }

    /** Post one alert; static so it can be used without a running service. */
    static void show(Context c, String channel, String title, String text, String hash, int id) {
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creates channels first because show() can run before the service has started.
        channels(c);
        Notification.Builder b = base(c, channel)
            .setSmallIcon(CH_NET.equals(channel) ? android.R.drawable.stat_sys_warning : android.R.drawable.stat_notify_chat)
            .setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true).setContentIntent(openApp(c, hash))
            .setWhen(System.currentTimeMillis()).setShowWhen(true);
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        // A failed post is dropped and the wake lock step still runs.
        try { nm.notify(id, b.build()); } catch (Exception ignored) {}
        // Screen off: hold the CPU briefly (partial wake lock, released after 3 s).
        try {
            PowerManager pm = (PowerManager) c.getSystemService(POWER_SERVICE);
            // Network notices skip the wake lock; the 3000 ms timeout releases it without an
            // explicit release.
            if (pm != null && !pm.isInteractive() && !CH_NET.equals(channel))
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "care:alert").acquire(3000);
        } catch (Exception ignored) {}
    }

    /** Reads a whole response body as UTF-8 (line breaks dropped). */
    static String read(java.io.InputStream in) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder(); String ln;
        while ((ln = br.readLine()) != null) sb.append(ln);
        return sb.toString();
    }

    /** The worker loop: poll every watched patient — every 20 s while a phone
     *  awaits approval or a teleconsult is open, otherwise 120 s when online and
     *  60 s when offline — until alerts are no longer wanted or the token is revoked. */
    private void pollLoop() {
        while (running && wanted(this)) {
            // pollOnce sets ptWaiting, which picks the sleep below.
            int r = pollOnce(this);
            if (r == 2) { signedOut("ptToken"); return; }       // token revoked → silence
            if (r == 0) up(); else down();
            long ms = ptWaiting ? 20_000 : (online() ? 120_000 : 60_000);
            sleep(ms);
        }
        stopSelf();
    }

    /** One poll over every watched patient id: posts the alerts, updates the
     *  seen markers in prefs and the ptWaiting flag.
     *  Returns 0 ok · 1 unreachable (no answered request or an error) · 2 signed out. */
    static synchronized int pollOnce(Context c) {
        SharedPreferences p = prefs(c);
        String pt = p.getString("ptToken", "");
        if (pt.isEmpty()) return 2;
        // With no saved point yet, the first poll asks for the last minute.
        long floor = p.getLong("ptSince", System.currentTimeMillis() - 60_000);
        try {
            String server = p.getString("server", "https://emr.clinic.example");
            org.json.JSONArray pids = new org.json.JSONArray(p.getString("ptPids", "[]"));
            long maxA = 0; boolean waiting = false;
            boolean answered = false;
            for (int ai = 0; ai < pids.length(); ai++) {
                String pid = pids.optString(ai);
                HttpURLConnection hc = (HttpURLConnection) new URL(server + "/api/pt/alerts?pid="
                    + java.net.URLEncoder.encode(pid, "UTF-8") + "&since=" + floor).openConnection();
                hc.setRequestProperty("x-pt-token", pt);
                hc.setConnectTimeout(15000); hc.setReadTimeout(20000);
                int rc = hc.getResponseCode();
                // A 401 for any patient ends the whole poll as signed out; later ids are skipped
                // and ptSince is not advanced.
                if (rc == 401) { hc.disconnect(); return 2; }
                // Other codes skip only this patient; if none answers, the result is 1.
                if (rc != 200) { hc.disconnect(); continue; }
                JSONObject o;
                try { o = new JSONObject(read(hc.getInputStream())); } finally { hc.disconnect(); }
                answered = true;
                // The highest "at" over all patients becomes the next since; for example answers
                // at 1000 and 1500 save 1500.
                long at = o.optLong("at", 0); if (at > maxA) maxA = at;
                if (o.optBoolean("waiting", false)) waiting = true;
                // While the app is visible the unread count is not stored, so growth during that
                // time alerts once after the app is hidden.
                if (appVisible) continue;        // app on screen: it alerts itself
                String name = o.optString("name");
                // New reply from the hospital — compared with the last unread count.
                int unread = o.optInt("unread", 0), prevU = p.getInt("ptUnread_" + pid, 0);
                // Only a rise alerts, for example 2 to 3 shows "(3)". A drop is stored, so a later
                // rise alerts again. The id per patient keeps one notice.
                if (unread > prevU) show(c, CH_MSG, "\uD83D\uDCAC " + hospital(c),
                    "New reply for " + name + " (" + unread + ")", "#chat", ("pc" + pid).hashCode());
                p.edit().putInt("ptUnread_" + pid, unread).apply();
                org.json.JSONArray ca = o.optJSONArray("called");
                if (ca != null) for (int ci = 0; ci < ca.length(); ci++) {
                    JSONObject t = ca.getJSONObject(ci); String tid = t.optString("id");
                    String key = "ptCalled_" + tid;
                    // Seen markers live in prefs, so they survive the service being recreated.
                    if (p.getBoolean(key, false)) continue;
                    p.edit().putBoolean(key, true).apply();
                    show(c, CH_QUEUE, "\uD83C\uDFAB Token " + t.optString("token") + " \u2014 please come now",
                        name + (t.optString("room").isEmpty() ? "" : " \u00B7 " + t.optString("room"))
                            + (t.optString("doctorName").isEmpty() ? "" : " \u00B7 " + t.optString("doctorName")),
                        "", ("pt" + tid).hashCode());
                    // Speak the call once per token.
                    if (TokVoice.firstTime(c, tid + "|called"))
                        TokVoice.speak(c, TokVoice.text(c, "called", name, 0, t.optString("doctorName")));
                }
                // "Coming soon": each token is announced once per band — s1 when at most
                // one is ahead, sn otherwise. Reaching s1 also marks sn as done.
                org.json.JSONArray sa = o.optJSONArray("soon");
                if (sa != null) for (int si = 0; si < sa.length(); si++) {
                    JSONObject t = sa.getJSONObject(si); String tid = t.optString("id");
                    int ahead = t.optInt("ahead", 0);
                    String band = (ahead <= 1) ? "s1" : "sn";
                    if ("sn".equals(band) && !TokVoice.firstTime(c, tid + "|sn")) continue;
                    if ("s1".equals(band) && !TokVoice.firstTime(c, tid + "|s1")) continue;
                    if ("s1".equals(band)) TokVoice.firstTime(c, tid + "|sn");
                    String msg = TokVoice.text(c, "soon", name, ahead, t.optString("doctorName"));
                    show(c, CH_QUEUE,
                        "\u23F3 " + TokVoice.cfg(c).optString("title", "Your turn is coming soon") + " \u00B7 " + t.optString("token"),
                        msg, "#token", ("ps" + tid + band).hashCode());
                    TokVoice.speak(c, msg);
                }
                // Feeds ptWaiting, which sets the 20 s cadence.
                if (o.optBoolean("teleOpen", false)) waiting = true;   // teleconsult open = faster cadence
                org.json.JSONArray tn = o.optJSONArray("teleNews");
                if (tn != null) for (int ti = 0; ti < tn.length(); ti++) {
                    JSONObject t = tn.getJSONObject(ti); String tid = t.optString("id"), st = t.optString("status");
                    // The status is part of the key, so a token that changes status alerts again.
                    String key = "ptTele_" + tid + "_" + st;
                    if (p.getBoolean(key, false)) continue;
                    p.edit().putBoolean(key, true).apply();
                    boolean conf = "confirmed".equals(st);
                    show(c, CH_MSG, conf ? "\u2714 Payment confirmed" : "\u26A0 Payment not received",
                        conf ? (name + ": the hospital received \u20B9" + t.optInt("fee", 0) + " \u2014 the doctor will reply / call soon")
                             : (name + ": " + t.optString("why", "please check the UPI reference")),
                        "#tele/" + tid, ("pt" + tid + st).hashCode());
                }
                // A video call is ringing for this patient — alert once per room.
                org.json.JSONArray rg = o.optJSONArray("ring");
                if (rg != null) for (int ri = 0; ri < rg.length(); ri++) {
                    JSONObject t = rg.getJSONObject(ri); String room = t.optString("room");
                    String key = "ptRing_" + room;
                    if (p.getBoolean(key, false)) continue;
                    p.edit().putBoolean(key, true).apply();
                    JSONObject from = t.optJSONObject("from");
                    String who = (from != null) ? from.optString("name", "The doctor") : "The doctor";
                    show(c, CH_QUEUE, "\uD83D\uDCF9 " + who + " is calling",
                        name + " \u2014 tap to answer the video call", "#call/" + room, ("pv" + room).hashCode());
                }
                // A lab report is ready.
                org.json.JSONArray rr = o.optJSONArray("ready");
                // There is no seen marker: each poll with a non-empty list posts again under the
                // same per-patient id and replaces the earlier notice.
                if (rr != null && rr.length() > 0)
                    show(c, CH_MSG, "\uD83E\uDDEA Report ready",
                        name + ": your lab report is ready \u2014 open the app to see it", "", ("pr" + pid).hashCode());
                // A newer app version is offered — tell once per version.
                int appVer = o.optInt("appVer", 0);
                // updTold holds the highest version already announced, so each version is told
                // once.
                if (appVer > myVersion(c) && p.getInt("updTold", 0) < appVer) {
                    p.edit().putInt("updTold", appVer).apply();
                    show(c, CH_MSG, "\u2B06\uFE0F New Care-Connect update",
                        "Tap to download and install the new version of the app", "#update", 52011);
                }
            }
            // Set only after a full pass; an exception or a 401 leaves the previous value.
            ptWaiting = waiting;
            // When no answer carried "at", ptSince stays unchanged.
            if (maxA > 0) p.edit().putLong("ptSince", maxA).apply();
            return answered ? 0 : 1;
        } catch (Exception e) {
            // Markers and counts written before the failure stay written.
            return 1;
        }
    }

    static int myVersion(Context c) {
        // Returns 0 on failure, so any offered version above 0 then counts as newer.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("care", MODE_PRIVATE); }

    static void startIfWanted(Context c) {
        if (wanted(c)) {
            try {
                Intent i = new Intent(c, LiveService.class);
                // startForegroundService requires startForeground soon after; onStartCommand calls
                // it before anything else.
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
            } catch (Exception ignored) {}
        } else {
            c.stopService(new Intent(c, LiveService.class));
        }
    }

    static boolean wanted(Context c) {
        SharedPreferences p = prefs(c);
        // Alerts are on unless the user turned them off.
        if (!p.getBoolean("alertsOn", true)) return false;
        return !p.getString("ptToken", "").isEmpty() || !p.getString("alertsKey", "").isEmpty();
    }

    private boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) { return true; }
    }

    // ── stream loop ──────────────────────────────────────────────────────────
    private void streamLoop() {
        // Backoff runs 3, 6, 12, 24, 48, then 60 s, capped.
        long backoff = 3000;
        while (running && wanted(this)) {
            long started = System.currentTimeMillis();
            String key = prefs(this).getString("alertsKey", "");
            try {
                conn = (HttpURLConnection) new URL(server() + "/api/ws/alerts").openConnection();
                conn.setRequestProperty("x-care-alerts", key);      // key only in a header, never the URL
                String portalKey = prefs(this).getString("key", ""); // the phone's staff key, if any
                if (!portalKey.isEmpty()) conn.setRequestProperty("x-care-key", portalKey);
                conn.setRequestProperty("Accept", "text/event-stream");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(70000);                          // 70 s of silence counts as a dead link
                int code = conn.getResponseCode();
                if (code == 401) { signedOut("alertsKey"); return; }
                if (code != 200) throw new Exception("HTTP " + code);
                up();                                                // the line is back
                // Reset only after a 200 answer.
                backoff = 3000;
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String ev = "", data = "", ln;
                while (running && (ln = rd.readLine()) != null) {
                    if (ln.startsWith("event:")) ev = ln.substring(6).trim();
                    else if (ln.startsWith("data:")) data += ln.substring(5).trim();
                    else if (ln.isEmpty()) {                         // blank line = one whole SSE event
                        // Data without an event name is dropped; lines starting with ":" are
                        // ignored.
                        if (!ev.isEmpty()) handle(ev, data);
                        ev = ""; data = "";
                    }
                    // Checked only after a line arrives, so a quiet line re-opens on the 70 s read
                    // timeout instead.
                    if (System.currentTimeMillis() - started > 30 * 60 * 1000) break;   // re-open every 30 min
                }
            } catch (Exception e) {
                down();                                                   // server/internet trouble
            } finally {
                try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
            }
            if (!running) break;
            // A normal 30 min re-open also waits here, 3 s after a good session.
            sleep(backoff);
            backoff = Math.min(60000, backoff * 2);
        }
        stopSelf();
    }

    private String server() { return prefs(this).getString("server", "https://emr.clinic.example"); }

    /** The line works again: reset the trouble timer and remove the notice. */
    private void up() {
        downSince = 0;
        if (downShown) {
            downShown = false;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID_NET);
        }
    }

    private void signedOut(String key) {
        // Signed out → forget the loop's own key, stop and tell the user.
        prefs(this).edit().remove(key).apply();
        notify(CH_NET, "\uD83D\uDD14 CARE alerts stopped", "Open the app and sign in again to keep getting alerts.", "", ID_NET);
        // Ends both loops at their next check.
        running = false;
        stopSelf();
    }

    /**
     * onDestroy interrupts the worker, which ends the sleep early; the loop then sees running
     * false.
     */
    private void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // The foreground notice must be up before any early stop, or a service started with
        // startForegroundService fails.
        channels(this);
        Notification n = base(this, CH_LIVE).setContentTitle("CARE alerts are on")
            .setContentText("You get messages, bookings and reports even when the app is closed")
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim).setOngoing(true)
            .setContentIntent(openApp(this, "")).build();
        try {
            // From API 34 a foreground service must pass a type, and the type must be declared for
            // the service.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(ID_FG, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            else if (Build.VERSION.SDK_INT >= 29)
                startForeground(ID_FG, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else
                startForeground(ID_FG, n);
        } catch (Exception e) {
            // Foreground start refused: stop instead of crashing.
            stopSelf(); return START_NOT_STICKY;
        }
        if (!wanted(this)) { stopSelf(); return START_NOT_STICKY; }
        // Repeated starts only refresh the notice; each loop runs once at a time, started when its
        // own sign-in is there: the poll for a patient, the stream for staff.
        running = true;
        if (!prefs(this).getString("ptToken", "").isEmpty() && (worker == null || !worker.isAlive())) {
            worker = new Thread(new Runnable() { public void run() { pollLoop(); } }, "care-alerts");
            worker.start();
        }
        if (!prefs(this).getString("alertsKey", "").isEmpty() && (streamer == null || !streamer.isAlive())) {
            streamer = new Thread(new Runnable() { public void run() { streamLoop(); } }, "care-stream");
            streamer.start();
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        // Disconnecting wakes a worker blocked in a stream read.
        try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
        if (worker != null) worker.interrupt();
        if (streamer != null) streamer.interrupt();
        super.onDestroy();
    }
}
