package com.quaredex.mobile;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Rings one dose in the foreground: the dose notification with AlarmActivity full screen, the
 *  dose's tone on the alarm stream and vibration. Ring style "once" rings one time, "continuous"
 *  until an action stops it, "three" for RING_MS and then again after the snooze minutes, three
 *  rounds at most. */
public class AlarmService extends Service {
  static final long RING_MS = 60_000;
  static final long[] BUZZ = {0, 800, 800};

  private MediaPlayer player;
  private Vibrator vibrator;
  private final Handler handler = new Handler(Looper.getMainLooper());

  /** Throws when the service can't be started, so the caller falls back to a plain notification. */
  static void start(Context c, Intent dose, int nid) {
    Intent i = new Intent(c, AlarmService.class).putExtras(dose).putExtra("nid", nid);
    if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
  }

  static void stop(Context c) { c.stopService(new Intent(c, AlarmService.class)); }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(final Intent it, int flags, int id) {
    if (it == null) { stopSelf(); return START_NOT_STICKY; }
    int nid = it.getIntExtra("nid", 42000);
    Notification n = Reminders.build(this, it, nid, true);
    if (Build.VERSION.SDK_INT >= 29)
      startForeground(nid, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    else startForeground(nid, n);
    quiet(); // a newer dose takes over from one still ringing
    final String ring = Reminders.ringOf(this, it.getStringExtra("ring"));
    boolean once = "once".equals(ring);
    String tone = it.getStringExtra("tone");
    try {
      player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      player.setDataSource(this, tone == null || tone.isEmpty()
          ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(tone));
      player.setLooping(!once);
      player.prepare();
      player.start();
    } catch (Exception e) { player = null; } // no playable tone: vibration and the notice remain
    if (!"off".equals(it.getStringExtra("vib"))) {
      vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      if (vibrator != null) {
        if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createWaveform(BUZZ, once ? -1 : 0));
        else vibrator.vibrate(BUZZ, once ? -1 : 0);
      }
    }
    if (!"continuous".equals(ring)) handler.postDelayed(new Runnable() {
      public void run() {
        int rep = it.getIntExtra("rep", 1);
        if ("three".equals(ring) && rep < 3)
          Reminders.again(AlarmService.this, it, Reminders.cfgInt(AlarmService.this, "snooze", 10, 1, 60), rep + 1);
        // The dose notice stays, with its actions, after the sound ends.
        if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
      }
    }, RING_MS);
    return START_NOT_STICKY;
  }

  private void quiet() {
    handler.removeCallbacksAndMessages(null);
    if (player != null) { try { player.stop(); player.release(); } catch (Exception ignored) {} player = null; }
    if (vibrator != null) { vibrator.cancel(); vibrator = null; }
  }

  @Override public void onDestroy() {
    quiet();
    super.onDestroy();
  }
}
