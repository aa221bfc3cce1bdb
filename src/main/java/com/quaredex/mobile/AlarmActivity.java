package com.quaredex.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The full-screen dose screen, over the lock screen: the dose's title and text, and the same
 *  Taken / Snooze / Skip actions as its notification. */
public class AlarmActivity extends Activity {
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
    else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.setPadding(48, 48, 48, 48);
    TextView title = new TextView(this), text = new TextView(this);
    String t = getIntent().getStringExtra("title");
    title.setText(t != null ? t : "Medicine");
    title.setTextSize(28);
    text.setText(getIntent().getStringExtra("text"));
    text.setTextSize(18);
    box.addView(title);
    box.addView(text);
    box.addView(button("✔ Taken", Reminders.A_TAKEN));
    box.addView(button("⏰ Snooze", Reminders.A_SNOOZE));
    box.addView(button("Skip", Reminders.A_SKIP));
    setContentView(box);
  }

  private Button button(String label, final String action) {
    Button bt = new Button(this);
    bt.setText(label);
    bt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        try { Reminders.act(AlarmActivity.this, action, getIntent(), getIntent().getIntExtra("nid", 0)).send(); }
        catch (PendingIntent.CanceledException ignored) {}
        finish();
      }
    });
    return bt;
  }
}
