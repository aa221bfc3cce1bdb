package com.quaredex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app here, Robolectric being the phone; not part of the test run (see the README).
 *  It does the host's part only: launches MainActivity, signs in through its page interface,
 *  sends the app to the background, creates the services that Android would start and prints
 *  each notification posted (channel, title, text) for care.seconds seconds. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  @Test public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
    JSONObject s = new JSONObject().put("server", System.getProperty("care.server", "http://127.0.0.1:8090"))
        .put("ptToken", System.getProperty("care.token", ""))
        .put("ptPids", new JSONArray(System.getProperty("care.pids", "[]")));
    for (String k : new String[]{"alertsKey", "alertsRole", "alertsUser", "alertsDoc"})
      if (System.getProperty("care." + k) != null) s.put(k, System.getProperty("care." + k));
    ((MainActivity.Page) shadowOf(ac.get().web).getJavascriptInterface("CareApp")).saveSettings(s.toString());
    ac.pause().stop();
    List<ServiceController<LiveService>> services = new ArrayList<>();
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
      if (LiveService.class.getName().equals(i.getComponent().getClassName()))
        services.add(Robolectric.buildService(LiveService.class, i).create().startCommand(0, 1));
    System.out.println("app started; alerts " + (services.isEmpty() ? "off" : "on") + " for " + s.optString("server"));
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    long end = System.currentTimeMillis() + 1000L * Integer.getInteger("care.seconds", 30);
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Notification n : shadowOf(nm).getAllNotifications())
        if (seen.add(n)) System.out.println("notification [" + n.getChannelId() + "] "
            + n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      Thread.sleep(250);
    }
    for (ServiceController<LiveService> c : services) c.destroy();
  }
}
