package com.quaredex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  final Application app = RuntimeEnvironment.getApplication();

  @Test public void notificationOpensItsPageAndVisibilityFollowsTheScreen() throws Exception {
    LiveService.prefs(app).edit().putString("server", "http://127.0.0.1:9").putString("ptToken", "t1").commit();
    ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class,
        shadowOf(LiveService.openApp(app, "#meds")).getSavedIntent()).setup();
    assertEquals("http://127.0.0.1:9/#meds", shadowOf(ac.get().web).getLastLoadedUrl());
    assertEquals("alerts start", LiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertTrue(LiveService.appVisible);
    // a notification tapped while the app is open reaches it as a new intent
    ac.newIntent(shadowOf(LiveService.openApp(app, "#call/r1")).getSavedIntent());
    assertEquals("http://127.0.0.1:9/#call/r1", shadowOf(ac.get().web).getLastLoadedUrl());
    ac.pause();
    assertFalse(LiveService.appVisible);
  }

  @Test public void pageSignsInSavesAPlanAndSignsOut() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(app).clearStartedServices();
    while (shadowOf(app).getNextStoppedService() != null) { }
    MainActivity.Page page = (MainActivity.Page) shadowOf(a.web).getJavascriptInterface("CareApp");
    page.saveSettings("{\"server\":\"http://127.0.0.1:9\",\"ptToken\":\"t1\",\"ptPids\":[\"p1\"],"
        + "\"alertsOn\":true,\"tokCfg\":{\"lang\":\"hi\"},\"other\":\"x\"}");
    SharedPreferences p = LiveService.prefs(app);
    assertEquals("t1", p.getString("ptToken", ""));
    assertEquals("[\"p1\"]", p.getString("ptPids", ""));
    assertEquals("{\"lang\":\"hi\"}", p.getString("tokCfg", ""));
    assertFalse(p.contains("other"));
    assertEquals(LiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

    page.saveReminders("[{\"id\":\"m\",\"times\":[\"08:00\",\"20:00\"]}]");
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    assertEquals(2, shadowOf(am).getScheduledAlarms().size());

    page.saveSettings("{\"ptToken\":\"\"}");
    assertEquals(LiveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
