package com.quaredex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.HospitalServer;

/** LiveService as Android runs it, with the app in the background, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {
  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  HospitalServer server;
  ServiceController<LiveService> service;

  @Before public void setUp() throws Exception {
    server = new HospitalServer(0);
    LiveService.appVisible = false;
    LiveService.prefs(app).edit().putString("server", "http://127.0.0.1:" + server.port()).commit();
  }

  @After public void tearDown() {
    if (service != null) service.destroy();
    server.stop();
  }

  // ---- helpers, shared by the other tests ----

  static String admin(HospitalServer s, String request, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.port() + "/admin/" + request).openConnection();
    c.setRequestMethod(body == null ? "GET" : "POST");
    if (body != null) { c.setDoOutput(true); try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); } }
    return LiveService.read(c.getInputStream());
  }

  static void await(Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 200 && !done.call(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    assertTrue("timed out", done.call());
  }

  List<String> titles() {
    List<String> l = new ArrayList<>();
    for (Notification n : shadowOf(nm).getAllNotifications())
      if (!LiveService.CH_LIVE.equals(n.getChannelId())) l.add(n.extras.getString(Notification.EXTRA_TITLE));
    return l;
  }

  void start() {
    service = Robolectric.buildService(LiveService.class).create().startCommand(0, 1);
  }

  void signIn(String pids) throws Exception {
    admin(server, "token?token=t1", "");
    LiveService.prefs(app).edit().putString("ptToken", "t1").putString("ptPids", pids).commit();
  }

  // ---- patient alerts ----

  @Test public void onePollPostsEachPatientAlertOnceAndASecondRepeatsNone() throws Exception {
    signIn("[\"p1\"]");
    admin(server, "patient?pid=p1&name=Asha%20Rao", "");
    admin(server, "queue?pid=p1&room=5", "");            // q1, called below
    admin(server, "queue?pid=p2", "");                   // q2, ahead of q3
    admin(server, "queue?pid=p1&doctorName=Dr%20Sen", ""); // q3, one ahead: "next"
    admin(server, "call?id=q1", "");
    admin(server, "message?pid=p1", "");
    admin(server, "tele?pid=p1&id=t1&status=confirmed&fee=300", "");
    admin(server, "tele?pid=p1&id=t2&status=rejected&why=no%20such%20UPI%20ref", "");
    admin(server, "ring?pid=p1&room=r7&from=Dr%20Sen", "");
    admin(server, "report?pid=p1&no=L5", "");
    admin(server, "version?appVer=99", "");
    start();
    await(() -> titles().size() == 8);
    assertEquals(new HashSet<>(Arrays.asList(
        "\uD83D\uDCAC The hospital",
        "\uD83C\uDFAB Token A1 \u2014 please come now",
        "\u23F3 Your turn is coming soon \u00B7 A3",
        "\u2714 Payment confirmed",
        "\u26A0 Payment not received",
        "\uD83D\uDCF9 Dr Sen is calling",
        "\uD83E\uDDEA Report ready",
        "\u2B06\uFE0F New Care-Connect update")), new HashSet<>(titles()));
    nm.cancelAll();
    assertEquals(0, LiveService.pollOnce(app));
    assertEquals(new ArrayList<String>(), titles());
    assertTrue("a waiting token polls faster", LiveService.ptWaiting);
  }

  @Test public void unknownTokenPostsSignInAgainAndStops() throws Exception {
    LiveService.prefs(app).edit().putString("ptToken", "revoked").putString("ptPids", "[\"p1\"]").commit();
    start();
    await(() -> shadowOf(service.get()).isStoppedBySelf());
    assertEquals("\uD83D\uDD14 CARE alerts stopped", shadowOf(nm).getNotification(LiveService.ID_NET).extras.getString(Notification.EXTRA_TITLE));
  }

  // ---- connection trouble ----

  @Test public void ninetySecondsOfTroublePostOneNoticeThatGoesWhenTheServerAnswers() throws Exception {
    signIn("[\"p1\"]");
    int port = server.port();
    server.stop();
    start();
    Thread worker = (Thread) field("worker").get(service.get());
    await(() -> (Long) field("downSince").get(service.get()) != 0);
    assertNull(shadowOf(nm).getNotification(LiveService.ID_NET));
    field("downSince").set(service.get(), System.currentTimeMillis() - 91_000); // the trouble began 91 s ago
    worker.interrupt();                                  // ends the loop's sleep: the next poll
    await(() -> shadowOf(nm).getNotification(LiveService.ID_NET) != null);
    assertEquals("\u26A0\uFE0F CARE server not reachable", shadowOf(nm).getNotification(LiveService.ID_NET).extras.getString(Notification.EXTRA_TITLE));
    server = new HospitalServer(port);
    signIn("[\"p1\"]");
    worker.interrupt();
    await(() -> shadowOf(nm).getNotification(LiveService.ID_NET) == null);
  }

  Field field(String name) throws Exception {
    Field f = LiveService.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  // ---- token voice ----

  @Test public void calledAndSoonAreSpokenFromTheTemplatesInTheLanguage() throws Exception {
    signIn("[\"p1\"]");
    LiveService.prefs(app).edit().putString("tokCfg", "{\"lang\":\"hi\",\"called\":\"{name} ji, andar aaiye\","
        + "\"soon\":\"{name} ji, {n} log aage, {doc}\"}").commit();
    ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("hi-IN"));
    admin(server, "patient?pid=p1&name=ASHA%20rao", "");
    admin(server, "queue?pid=p1", "");
    admin(server, "call?id=q1", "");
    assertEquals(0, LiveService.pollOnce(app));
    assertEquals("Asha ji, andar aaiye", spoken());
    admin(server, "queue?pid=p2", "");
    admin(server, "queue?pid=p2", "");
    admin(server, "queue?pid=p1&doctorName=Dr%20Sen", "");
    assertEquals(0, LiveService.pollOnce(app));
    assertEquals("Asha ji, 2 log aage, Dr Sen", spoken());
  }

  String spoken() {
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("hi", tts.getCurrentLanguage().getLanguage());
    return tts.getLastSpokenText();
  }

  // ---- staff event stream ----

  void event(String name, String data) throws Exception { admin(server, "event?name=" + name, data); }

  @Test public void staffEventsBecomeNotificationsByRole() throws Exception {
    admin(server, "key?key=k1", "");
    LiveService.prefs(app).edit().putString("alertsKey", "k1").putString("alertsUser", "u1")
        .putString("alertsRole", "doctor").putString("alertsDoc", "d1").commit();
    LiveService.startIfWanted(app);                     // a staff-only phone keeps alerts
    assertEquals(LiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    start();
    await(() -> admin(server, "state", null).contains("\"streams\":1"));
    admin(server, "queue?pid=p1&doctorId=d1", "");      // the first reading only primes
    event("call", "{\"ev\":\"ring\",\"room\":\"r1\",\"from\":{\"name\":\"Dr Sen\"}}");
    event("chat", "{\"kind\":\"patient\",\"desk\":\"doctor\",\"doctorId\":\"d1\",\"from\":{\"id\":\"u1\",\"name\":\"Me\"},\"text\":\"own\"}");
    event("chat", "{\"kind\":\"patient\",\"desk\":\"doctor\",\"doctorId\":\"d2\",\"from\":{\"id\":\"p9\",\"name\":\"Other\"},\"text\":\"x\"}");
    event("chat", "{\"kind\":\"patient\",\"desk\":\"doctor\",\"doctorId\":\"d1\",\"thread\":\"th\",\"from\":{\"id\":\"p1\",\"name\":\"Asha\",\"type\":\"patient\"},\"text\":\"hi\"}");
    event("appt", "{\"by\":\"Care-Connect\",\"doctorId\":\"d1\",\"name\":\"Asha\",\"date\":\"2026-12-17\",\"time\":\"10:00\"}");
    event("telepay", "{\"id\":\"tp1\",\"doctorId\":\"d1\",\"name\":\"Asha\",\"fee\":\"300\",\"utr\":\"U1\"}");
    event("ptpending", "{\"n\":1}");                     // not for a doctor
    event("labready", "{\"doctorId\":\"d1\",\"patientId\":\"p1\",\"patientName\":\"Asha\"}");
    admin(server, "queue?pid=p2&doctorId=d1", "");      // newly waiting: alerts
    await(() -> titles().size() == 6);
    assertEquals(new HashSet<>(Arrays.asList(
        "\uD83D\uDCF9 Dr Sen is calling",
        "\uD83D\uDCAC Asha (patient)",
        "\uD83D\uDCC5 New appointment from the app",
        "\uD83D\uDCB3 Online consultation paid \u2014 please confirm",
        "\uD83E\uDDEA Lab report ready",
        "\uD83C\uDFAB Token A2 is waiting")), new HashSet<>(titles()));
    nm.cancelAll();
    LiveService.appVisible = true;                      // the app on screen alerts itself
    LiveService.lastEventAt = 0;
    event("chat", "{\"kind\":\"group\",\"thread\":\"g1\",\"from\":{\"id\":\"u2\",\"name\":\"Nurse\"},\"text\":\"x\"}");
    await(() -> LiveService.lastEventAt != 0);
    LiveService.appVisible = false;
    LiveService.prefs(app).edit().putString("alertsRole", "frontdesk").commit();
    event("ptpending", "{\"n\":1}");
    await(() -> titles().size() == 1);
    assertEquals("\uD83D\uDCF2 Care-Connect: a new phone waits for approval", titles().get(0));
  }

  @Test public void unknownStaffKeyPostsSignInAgainAndStops() throws Exception {
    LiveService.prefs(app).edit().putString("alertsKey", "old").commit();
    start();
    await(() -> shadowOf(service.get()).isStoppedBySelf());
    assertFalse(LiveService.prefs(app).contains("alertsKey"));
    assertEquals("\uD83D\uDD14 CARE alerts stopped", shadowOf(nm).getNotification(LiveService.ID_NET).extras.getString(Notification.EXTRA_TITLE));
  }

  // ---- dose sync ----

  @Test public void outcomesAndThePlanReachTheServerOnceAndAfterAFailureWithTheNext() throws Exception {
    signIn("[]");
    Reminders.save(app, "[{\"id\":\"m\",\"times\":[\"08:00\"]}]");
    Reminders.mark(app, "m|2026-12-16|08:00", "taken");
    await(() -> admin(server, "state", null).contains("m|2026-12-16|08:00"));
    assertTrue(admin(server, "state", null).contains("\"plan\":[{\"id\":\"m\",\"times\":[\"08:00\"]}]"));
    admin(server, "token?token=t1&drop", "");          // the next send fails
    Reminders.mark(app, "m|2026-12-17|08:00", "skip");
    Thread.sleep(500);
    int port = server.port();
    server.stop();
    server = new HospitalServer(port);                  // a fresh server: it sees only what is sent now
    admin(server, "token?token=t1", "");
    Reminders.mark(app, "m|2026-12-18|08:00", "snooze"); // never sent
    Reminders.mark(app, "m|2026-12-18|08:00", "taken");
    await(() -> admin(server, "state", null).contains("m|2026-12-18|08:00"));
    String state = admin(server, "state", null);
    assertTrue(state, state.contains("\"m|2026-12-17|08:00\":{\"k\":\"m|2026-12-17|08:00\",\"s\":\"skip\""));
    assertTrue(state.contains("\"s\":\"taken\""));
    assertFalse(state.contains("m|2026-12-16|08:00"));
    assertFalse(state.contains("snooze"));
  }
}
