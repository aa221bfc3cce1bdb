package com.quaredex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HospitalServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  static final String CFG = "{\"appId\":\"1:123:android:abc\",\"apiKey\":\"AIzaTest\",\"projectId\":\"care-a\",\"senderId\":\"123\"}";
  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = LiveService.prefs(app);

  @After public void tearDown() { FirebaseApp.clearInstancesForTest(); }

  // ---- push setup ----
  @Test public void setupFromAConfigThenTheTokenOrItsError() throws Exception {
    for (String p : new String[]{"https", "http"}) {       // nothing leaves the machine
      System.setProperty(p + ".proxyHost", "127.0.0.1");
      System.setProperty(p + ".proxyPort", "9");
    }
    assertFalse(Push.init(app, "{\"appId\":\"1:123:android:abc\"}"));
    assertTrue(Push.init(app, CFG));
    assertEquals(CFG, prefs.getString("fcmCfg", ""));
    assertEquals("care-a", FirebaseApp.getInstance().getOptions().getProjectId());
    assertTrue(Push.init(app, CFG.replace("care-a", "care-b")));
    assertTrue(prefs.getBoolean("fcmRestart", false));
    final String[] got = new String[2];
    Push.token(app, (token, error) -> { got[0] = token; got[1] = error; });
    LiveServiceTest.await(() -> got[1] != null);
    assertEquals("", got[0]);                             // no Google Play services here
    assertEquals("error: " + got[1], prefs.getString("fcmState", ""));
  }

  // ---- incoming-call push ----
  @Test public void aDeliveredCallRingsFullScreenAndIsAcknowledged() throws Exception {
    HospitalServer server = new HospitalServer(0);
    try {
      LiveServiceTest.admin(server, "token?token=t1", "");
      prefs.edit().putString("server", "http://127.0.0.1:" + server.port()).putString("ptToken", "t1")
          .putString("fcmToken", "fcm-1").commit();
      PushService svc = Robolectric.buildService(PushService.class).create().get();
      svc.onMessageReceived(message("m1", "call", "Dr Sen is calling", "#call/r9"));
      NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification n = shadowOf(nm).getAllNotifications().get(0);
      assertEquals(Push.CH_CALL, n.getChannelId());
      Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
      assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
      assertEquals("#call/r9", open.getStringExtra("hash"));
      LiveServiceTest.await(() -> LiveServiceTest.admin(server, "state", null)
          .contains("\"acks\":[{\"id\":\"m1\",\"token\":\"fcm-1\"}]"));
      nm.cancelAll();
      svc.onMessageReceived(message("m2", "note", "Report ready", "#reports"));
      assertEquals(LiveService.CH_MSG, shadowOf(nm).getAllNotifications().get(0).getChannelId());
    } finally {
      server.stop();
    }
  }

  static RemoteMessage message(String id, String type, String title, String hash) {
    Bundle b = new Bundle();
    b.putString("google.message_id", id);
    b.putString("type", type);
    b.putString("title", title);
    b.putString("body", "tap to open");
    b.putString("hash", hash);
    return new RemoteMessage(b);
  }
}
