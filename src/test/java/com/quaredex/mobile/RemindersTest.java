package com.quaredex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.HospitalServer;

/** Reminders as Android calls it: broadcasts, the alarms' PendingIntents, the service and the screen. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
  final Application app = RuntimeEnvironment.getApplication();
  final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
  final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  List<ScheduledAlarm> alarms() { return shadowOf(am).getScheduledAlarms(); }

  ScheduledAlarm again() {
    for (ScheduledAlarm a : alarms()) if (intentOf(a).getAction().startsWith("care.reminder.again")) return a;
    return null;
  }

  static Intent intentOf(ScheduledAlarm a) { return shadowOf(a.operation).getSavedIntent(); }

  static Calendar in(int days, int h, int m) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, days);
    c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  void fire(ScheduledAlarm a) throws Exception {
    a.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  ServiceController<AlarmService> ringing() {
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(AlarmService.class.getName(), start.getComponent().getClassName());
    return Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
  }

  // ---- reminder plan ----
  @Test public void aSavedPlanArmsEachDoseAtItsNextTime() {
    Calendar in2 = in(2, 7, 0), in3 = in(3, 9, 30);
    Reminders.save(app, "[{\"id\":\"a\",\"times\":[\"07:00\"],\"days\":[" + (in2.get(Calendar.DAY_OF_WEEK) - 1) + "]},"
        + "{\"id\":\"b\",\"times\":[\"09:30\"],\"from\":\"" + Reminders.day(in3) + "\"},"
        + "{\"id\":\"c\",\"times\":[\"10:00\"],\"until\":\"" + Reminders.day(in(-1, 0, 0)) + "\"},"
        + "{\"id\":\"d\",\"times\":[\"11:00\"],\"off\":true}]");
    assertEquals(2, alarms().size());
    for (ScheduledAlarm a : alarms()) {
      String slot = intentOf(a).getStringExtra("slot");
      Calendar want = slot.startsWith("a|") ? in2 : in3;
      assertEquals(slot, (slot.startsWith("a|") ? "a|" : "b|") + Reminders.day(want) + (slot.startsWith("a|") ? "|07:00" : "|09:30"));
      assertEquals(want.getTimeInMillis(), a.getTriggerAtMs());
    }
  }

  // ---- a dose rings ----
  @Test public void aFiredDoseRingsFullScreenAndADoneDoseDoesNot() throws Exception {
    Reminders.save(app, "[{\"id\":\"m\",\"title\":\"Metformin\",\"times\":[\"08:00\"]}]");
    ScheduledAlarm alarm = alarms().get(0);
    fire(alarm);
    ServiceController<AlarmService> sc = ringing();
    Notification n = shadowOf(sc.get()).getLastForegroundNotification();
    assertEquals("Metformin", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(AlarmActivity.class.getName(), shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    assertEquals("the next dose is armed", 1, alarms().size());
    Reminders.mark(app, intentOf(alarm).getStringExtra("slot"), "taken");
    fire(alarms().get(0));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void threeStyleReRingsUntilItHasRungThreeTimes() throws Exception {
    Reminders.saveCfg(app, "{\"snooze\":7}");
    Reminders.ring(app, new Intent().putExtra("slot", "m|d|08:00").putExtra("ring", "three").putExtra("rep", 2));
    ServiceController<AlarmService> sc = ringing();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlarmService.RING_MS));
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    ScheduledAlarm again = again();
    assertEquals(3, intentOf(again).getIntExtra("rep", 0));
    assertEquals(System.currentTimeMillis() + 7 * 60000, again.getTriggerAtMs(), 5000);
    fire(again);                                       // the third round is the last
    ringing();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlarmService.RING_MS));
    assertEquals(3, intentOf(again()).getIntExtra("rep", 0));
  }

  // ---- dose actions ----
  @Test public void snoozeFromTheNotificationAndTakenFromTheScreenStopRingingAndLog() throws Exception {
    Reminders.saveCfg(app, "{\"snooze\":5}");
    Reminders.ring(app, new Intent().putExtra("slot", "m|d|08:00").putExtra("title", "Metformin"));
    ServiceController<AlarmService> sc = ringing();
    Notification n = shadowOf(sc.get()).getLastForegroundNotification();
    int nid = shadowOf(sc.get()).getLastForegroundNotificationId();
    n.actions[1].actionIntent.send();                  // ⏰ Snooze
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertNull(shadowOf(nm).getNotification(nid));
    assertTrue(Reminders.log(app).contains("\"s\":\"snooze\""));
    assertEquals(System.currentTimeMillis() + 5 * 60000, again().getTriggerAtMs(), 5000);
    AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, shadowOf(n.fullScreenIntent).getSavedIntent()).setup().get();
    button((ViewGroup) screen.getWindow().getDecorView(), "✔ Taken").performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.isFinishing());
    assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertTrue(Reminders.log(app).contains("\"s\":\"taken\""));
    assertFalse("taken replaces the snooze", Reminders.log(app).contains("snooze"));
    assertTrue(Reminders.done(app, "m|d|08:00"));
  }

  @Test public void twoSnoozedDosesWhoseRequestCodesMeetBothRingAgain() {
    Reminders.again(app, new Intent().putExtra("slot", "m|2026-12-16|08:00"), 5, 1);
    Reminders.again(app, new Intent().putExtra("slot", "a|2026-12-16|08:00"), 5, 1);
    assertEquals(2, alarms().size());
  }

  static Button button(ViewGroup g, String text) {
    for (int i = 0; i < g.getChildCount(); i++) {
      View v = g.getChildAt(i);
      if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
      if (v instanceof ViewGroup && button((ViewGroup) v, text) != null) return button((ViewGroup) v, text);
    }
    return null;
  }

  // ---- reminder settings ----
  @Test public void ringStyleAndSnoozeMinutesComeFromTheSettingsClamped() throws Exception {
    Reminders.saveCfg(app, "{\"ring\":\"once\",\"snooze\":90}");
    Reminders.saveCfg(app, "not a setting");           // dropped: the old settings stay
    Reminders.save(app, "[{\"id\":\"a\",\"times\":[\"07:00\"]},{\"id\":\"b\",\"ring\":\"continuous\",\"times\":[\"08:00\"]}]");
    for (ScheduledAlarm a : alarms())
      assertEquals(intentOf(a).getStringExtra("slot").startsWith("a|") ? "once" : "continuous", intentOf(a).getStringExtra("ring"));
    Reminders.act(app, Reminders.A_SNOOZE, intentOf(alarms().get(0)), 42001).send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(System.currentTimeMillis() + 60 * 60000, again().getTriggerAtMs(), 5000);
  }

  // ---- phone restart ----
  @Test public void phoneRestartReArmsSyncsAndStartsAlerts() throws Exception {
    HospitalServer server = new HospitalServer(0);
    try {
      LiveServiceTest.admin(server, "token?token=t1", "");
      LiveService.prefs(app).edit().putString("server", "http://127.0.0.1:" + server.port()).putString("ptToken", "t1")
          .putString("reminders", "[{\"id\":\"m\",\"times\":[\"08:00\"]}]")
          .putString("remlog", "[{\"k\":\"m|2026-12-15|08:00\",\"s\":\"taken\",\"at\":5}]").commit();
      app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, alarms().size());
      assertEquals(LiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
      LiveServiceTest.await(() -> LiveServiceTest.admin(server, "state", null).contains("m|2026-12-15|08:00"));
    } finally {
      server.stop();
    }
  }
}
