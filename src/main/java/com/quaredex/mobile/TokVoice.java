/*
 * Turns queue events into spoken announcements on the device's own text-to-speech engine. Settings
 * are read fresh on each call from a JSON string stored under "tokCfg" in LiveService preferences;
 * they control whether voice is on, the language, the message templates and a fallback doctor
 * name. text builds an announcement from a template, and firstTime lets a caller announce a given
 * code only once per calendar day. speak hands the text to a new engine, which shuts itself down
 * when the utterance finishes or fails.
 */
package com.quaredex.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** آن-ڈیوائس آواز (On-device TTS) + آواز کا ٹیکسٹ */
final class TokVoice {
    private TokVoice() {}

    static JSONObject cfg(Context c) {
        // A missing or unparsable setting gives an empty object, so every opt lookup below returns
        // its default.
        try { return new JSONObject(LiveService.prefs(c).getString("tokCfg", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** فی تاریخ+نمبر ایک بار */
    static synchronized boolean firstTime(Context c, String code) {
        SharedPreferences p = LiveService.prefs(c);
        // The date part comes from the device's default time zone, so the same code is allowed
        // again on the next day.
        String key = "tokSaid_" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + "_" + code;
        if (p.getBoolean(key, false)) return false;
        // apply updates the in-memory preferences at once and writes to disk later, and
        // synchronized makes this read-then-set atomic across threads.
        p.edit().putBoolean(key, true).apply();
        return true;
    }

    /** ٹیکسٹ آن-ڈیوائس منتخب زبان میں بولو */
    static void speak(Context c, final String text) {
        JSONObject cf = cfg(c);
        // Voice is on when the flag is absent, and null or empty text speaks nothing.
        if (!cf.optBoolean("voice", true) || text == null || text.isEmpty()) return;
        String lg = cf.optString("lang", "en");
        // Only hi, mr and ur map to their own Indian locales; any other value, including the "en"
        // default, becomes en-IN.
        String tag = "hi".equals(lg) ? "hi-IN" : "mr".equals(lg) ? "mr-IN" : "ur".equals(lg) ? "ur-IN" : "en-IN";
        final Locale loc = Locale.forLanguageTag(tag);
        final Context ctx = c.getApplicationContext();

        // The one-element array lets the anonymous listeners reach the engine returned by the
        // constructor they are passed to.
        final TextToSpeech[] holder = new TextToSpeech[1];
        try {
            // A new engine is built on every call, and because initialization is asynchronous,
            // speak returns before anything is said.
            holder[0] = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    // If init fires before the constructor returns, holder[0] is still null and
                    // nothing is spoken; a failed engine is shut down.
                    if (status != TextToSpeech.SUCCESS || holder[0] == null) { try { holder[0].shutdown(); } catch (Exception x) {} return; }
                    try {
                        int r = holder[0].setLanguage(loc);
                        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                            // اُردو نہ ہو تو ہندی، پھر انگریزی
                            if ("ur".equals(loc.getLanguage())) r = holder[0].setLanguage(Locale.forLanguageTag("hi-IN"));
                            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                                holder[0].setLanguage(Locale.forLanguageTag("en-IN"));
                        }
                        holder[0].setSpeechRate(0.95f);
                        holder[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override public void onStart(String id) {}
                            // Shutting down on done or error releases this call's engine.
                            @Override public void onDone(String id) { try { holder[0].shutdown(); } catch (Exception x) {} }
                            @Override public void onError(String id) { try { holder[0].shutdown(); } catch (Exception x) {} }
                        });
                        Bundle params = new Bundle();
                        // Playing on the notification stream means its volume follows the
                        // notification volume, not the media volume.
                        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_NOTIFICATION);
                        holder[0].speak(text, TextToSpeech.QUEUE_FLUSH, params, "care-tok");
                    } catch (Exception e) { try { holder[0].shutdown(); } catch (Exception x) {} }
                }
            });
        } catch (Exception e) {}
    }

    /**
     * اپنا ٹیکسٹ بنائیں ({name} {n} {doc} کی جگہ)۔
     * @param event "called"، ورنہ باری قریب ہونے کا ٹیکسٹ
     */
    static String text(Context c, String event, String name, int n, String doc) {
        JSONObject cf = cfg(c);
        String tpl;
        if ("called".equals(event)) {
            tpl = cf.optString("called", "{name}, your number has been called. Please go in now.");
        } else {
            // An n of 1 or less picks the soon1 template; for example, n=3 picks "soon" and gives
            // "3 patients are before you".
            String key = n <= 1 ? "soon1" : "soon";
            String dflt = n <= 1 ? "{name}, your turn is next. Please come near {doc}'s room."
                                 : "{name}, your turn is coming soon. {n} patients are before you. Please come near {doc}'s room.";
            tpl = cf.optString(key, dflt);
        }
        // Only the first word is kept, with its first letter as given and the rest lowercased, so
        // "  ravi KUMAR" becomes "Ravi"; a null name becomes an empty string.
        String first = name == null ? "" : name.trim().split("\\s+")[0];
        if (first.length() > 1) first = first.substring(0, 1) + first.substring(1).toLowerCase(Locale.ROOT);
        // A null or empty doc falls back to the configured "doctor" value, or to "the doctor" if
        // none is set.
        String d = (doc == null || doc.isEmpty()) ? cf.optString("doctor", "the doctor") : doc;
        // Every occurrence of each placeholder is replaced, in the order name, n, doc.
        return tpl.replace("{name}", first).replace("{n}", String.valueOf(n)).replace("{doc}", d);
    }
}
