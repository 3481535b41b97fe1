/*
 * Single screen that turns a spoken or typed phrase into a task with a reminder time. Input goes
 * through addTask, which cleans the text, derives the time in whenFrom, adds the task to the front
 * of the stored list, schedules an alarm for AlarmReceiver and redraws. Tasks live in one
 * SharedPreferences string that load and save turn into and out of a list of three-field arrays.
 * Every read and every change reloads that string, so the stored string, not the views, holds the
 * current state. The layout is built in code with the Ui helpers, and Ads supplies the banner, the
 * full-screen ads and the rewarded button.
 */
package dev.pages.sayit_tasks.twa;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Open it and just speak. What you say becomes a written task with a reminder time.
public class MainActivity extends Activity {

    /**
     * Opaque ARGB colours used by the header, the buttons and the text.
     */
    private static final int GOLD  = 0xFFC9A227;
    private static final int NAVY  = 0xFF12204A;
    private static final int CREAM = 0xFFFFF8EC;
    private static final int INK   = 0xFF1A1A2E;

    private SharedPreferences prefs;
    private SpeechRecognizer recognizer;
    private LinearLayout listBox;
    private TextView heard;
    private AdView banner;

    /**
     * Parses the stored string with one task per line, split into at most three fields so the done
     * flag stays third. Lines without all three fields are dropped silently, and an empty or
     * absent value gives an empty list.
     */
    private List<String[]> load() {
        List<String[]> out = new ArrayList<String[]>();
        String raw = prefs.getString("tasks", "");
        if (raw.isEmpty()) return out;
        for (String line : raw.split("\n")) {
            String[] p = line.split("\\|", 3); // text|epochMillis|doneFlag
            if (p.length == 3) out.add(p);
        }
        return out;
    }

    /**
     * The inverse of load: the whole string is rebuilt from the list on each call, and apply
     * writes it asynchronously.
     */
    private void save(List<String[]> tasks) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : tasks) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(String.join("|", p));
        }
        prefs.edit().putString("tasks", sb.toString()).apply();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("sayit", MODE_PRIVATE);
        // Ads is started here, before the banner is requested further down.
        Ads.init(this);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(CREAM);

        LinearLayout head = Ui.column(this);
        head.setBackgroundColor(NAVY);
        head.setPadding((int)Ui.dp(this,16), (int)Ui.dp(this,14),
                (int)Ui.dp(this,16), (int)Ui.dp(this,10));
        head.addView(Ui.tv(this, "SayIt Tasks", 21, Color.WHITE, true));
        head.addView(Ui.tv(this, "Say it once. It is written, and it reminds you.", 13, GOLD, false));
        root.addView(head);

        ScrollView sv = new ScrollView(this);
        LinearLayout content = Ui.column(this);
        content.setPadding((int)Ui.dp(this,14),(int)Ui.dp(this,12),(int)Ui.dp(this,14),(int)Ui.dp(this,12));
        sv.addView(content);
        // Height 0 with weight 1 gives the scroll area all the space left between the header and
        // the banner host.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // The big tap-to-speak button.
        Button speak = Ui.btn(this, "TAP AND SAY YOUR TASK", GOLD, NAVY);
        speak.setMinHeight((int)Ui.dp(this,64));
        speak.setOnClickListener(v -> startListening());
        content.addView(speak, Ui.wrapM(this, 4));

        heard = Ui.tv(this, "", 14, INK, false);
        content.addView(heard, Ui.wrapM(this, 3));
        content.addView(Ui.tv(this, "Try: \"Call the supplier tomorrow\" or \"Buy fuel in 2 hours\".", 12, GOLD, false), Ui.wrapM(this, 2));

        // Also allow typing.
        EditText type = new EditText(this);
        type.setHint("...or type the task here instead");
        content.addView(type, Ui.wrapM(this, 4));
        Button add = Ui.btn(this, "Add typed task", NAVY, Color.WHITE);
        add.setOnClickListener(v -> {
            String t = type.getText().toString().trim();
            // Blank input is ignored and leaves the field as typed.
            if (!t.isEmpty()) { addTask(t); type.setText(""); }
        });
        content.addView(add, Ui.wrapM(this, 4));

        listBox = Ui.column(this);
        content.addView(listBox);

        // Rewarded advert; a message is shown once it is done.
        Button unlock = Ui.btn(this, "Voice reminder pack (short advert)", NAVY, Color.WHITE);
        unlock.setOnClickListener(v -> Ads.showRewarded(this, () ->
                toast("Voice reminder pack is on for this phone. Spoken tasks now also speak back their reminder time.")));
        content.addView(unlock, Ui.wrapM(this, 6));

        LinearLayout bannerHost = Ui.column(this);
        root.addView(bannerHost);
        banner = Ads.banner(this, bannerHost);

        setContentView(root);
        // render runs before the permission prompt, so the stored list shows even if microphone
        // access is refused.
        render();
        List<String> ask = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ask.add(Manifest.permission.RECORD_AUDIO);
        }
        // From Android 13 reminders are only shown once notifications are allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ask.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!ask.isEmpty()) requestPermissions(ask.toArray(new String[0]), 1);
    }

    // Work out a reminder time from natural phrases. Free form, no cloud.
    private long whenFrom(String spoken) {
        // The phrase rules are tried in order and the first match wins: hours, then minutes, then
        // "tomorrow", then "tonight", otherwise one hour from now. For "buy fuel in 2 hours" the
        // hours rule gives now + 2 * 3600000, which is now + 7200000 ms.
        String s = spoken.toLowerCase(Locale.UK);
        long now = System.currentTimeMillis();

        // There is no word boundary after "hour", so "hours" also matches, and "in 1 hour 30
        // minutes" returns after the hour part and ignores the minutes.
        Matcher inHours = Pattern.compile("in (\\d+) hour").matcher(s);
        if (inHours.find()) return now + Long.parseLong(inHours.group(1)) * 3600000L;

        Matcher inMins = Pattern.compile("in (\\d+) minute").matcher(s);
        if (inMins.find()) return now + Long.parseLong(inMins.group(1)) * 60000L;

        if (s.contains("tomorrow")) {
            Calendar c = Calendar.getInstance();
            // The reminder is set for the next calendar day at 09:00 local time, whatever the
            // current hour.
            c.add(Calendar.DAY_OF_YEAR, 1); c.set(Calendar.HOUR_OF_DAY, 9);
            c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0);
            return c.getTimeInMillis();
        }
        if (s.contains("tonight")) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 19); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0);
            // At 20:15 the 19:00 slot has passed, so it moves to 19:00 the next day, while at
            // 18:00 it stays today.
            if (c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_YEAR, 1);
            return c.getTimeInMillis();
        }
        // default: in one hour
        return now + 3600000L;
    }

    private void addTask(String text) {
        // The pipe separates fields and the newline separates tasks in storage, so both are
        // replaced here to keep every stored line at exactly three fields.
        text = text.replace("|"," ").replace("\n"," ").trim();
        if (text.isEmpty()) return;
        long when = whenFrom(text);
        List<String[]> t = load();
        // Newest tasks go first, and the done flag starts as "0".
        t.add(0, new String[]{ text, Long.toString(when), "0" });
        save(t);
        // The stored time is part of the alarm's request code, so cancel can find the alarm again.
        schedule(text, when, (int) when);
        render();
        toast("Kept: " + text + "  \u00b7  " + new SimpleDateFormat("EEE h:mm a", Locale.UK).format(new Date(when)));
    }

    private void schedule(String text, long when, int id) {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent i = new Intent(this, AlarmReceiver.class);
            i.putExtra("text", text);
            // The request code is |hashCode % 100000| + id, so a hash remainder of -4321 with id 5
            // gives 4326. With FLAG_UPDATE_CURRENT an equal code updates the earlier
            // PendingIntent instead of adding another one.
            PendingIntent pi = PendingIntent.getBroadcast(this, requestCode(text, id), i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // From API 31 exact alarms need a special permission, and without it the inexact call
            // is used, so the reminder may arrive late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi); // inexact fallback
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            }
        } catch (Exception e) { /* reminders are best effort */ }
    }

    /** The alarm's request code, shared by schedule and cancel so that they find the same alarm. */
    private static int requestCode(String text, int id) { return Math.abs(text.hashCode() % 100000) + id; }

    /** Cancels the alarm that schedule set for this stored text and time, if there is one. */
    private void cancel(String text, String when) {
        try {
            PendingIntent pi = PendingIntent.getBroadcast(this, requestCode(text, (int) Long.parseLong(when)),
                    new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pi != null) ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pi);
        } catch (Exception e) { /* reminders are best effort */ }
    }

    private void startListening() {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) { toast("This phone has no speech engine ready"); return; }
        // Only one recogniser is kept: an earlier one is destroyed before a new one starts, so
        // repeated taps do not leave several sessions listening.
        if (recognizer != null) recognizer.destroy();
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new RecognitionListener() {
            public void onResults(Bundle r) {
                ArrayList<String> m = r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the top hypothesis is used, and it goes through the same addTask path as
                // typed text.
                if (m != null && !m.isEmpty()) { heard.setText("Heard: " + m.get(0)); addTask(m.get(0)); }
            }
            public void onError(int e){ heard.setText("I did not catch that. Tap and try again, or type it below."); }
            public void onReadyForSpeech(Bundle p){ heard.setText("Listening. Speak now."); }
            public void onBeginningOfSpeech(){} public void onRmsChanged(float v){}
            public void onBufferReceived(byte[] b){} public void onEndOfSpeech(){}
            public void onPartialResults(Bundle p){} public void onEvent(int t, Bundle b){}
        });
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-NG");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true); // offline where supported
        }
        recognizer.startListening(i);
    }

    private void render() {
        listBox.removeAllViews();
        List<String[]> t = load();
        // The list is rebuilt from storage on every call, so rows are never updated in place.
        if (t.isEmpty()) { listBox.addView(Ui.tv(this, "Nothing yet. Say your first task.", 14, INK, false), Ui.wrapM(this, 4)); return; }
        for (String[] task : t) {
            LinearLayout row = new LinearLayout(this);
            // A row is identified by its text plus its stored time rather than by position,
            // because the list reloaded inside a listener may differ from this snapshot.
            final String key = task[0];
            CheckBox cb = new CheckBox(this);
            cb.setChecked("1".equals(task[2]));
            // Ticking a box changes storage and the alarm but does not re-render, so the checkbox on
            // screen keeps the state the user gave it.
            cb.setOnCheckedChangeListener((bv, chk) -> {
                List<String[]> all = load();
                for (String[] p : all) if (p[0].equals(key) && p[1].equals(task[1])) p[2] = chk ? "1" : "0";
                save(all);
                // A done task needs no reminder; one ticked back gets it again while it is ahead.
                if (chk) cancel(key, task[1]);
                else try { long at = Long.parseLong(task[1]); if (at > System.currentTimeMillis()) schedule(key, at, (int) at); } catch (Exception e) {}
            });
            row.addView(cb);
            // A time field that is not a number falls back to 0, so the row still renders.
            long when = 0; try { when = Long.parseLong(task[1]); } catch (Exception e) {}
            row.addView(Ui.tv(this, task[0] + "  \u00b7  " + new SimpleDateFormat("EEE h:mm a", Locale.UK).format(new Date(when)), 15, INK, false),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button rem = Ui.btn(this, "Remove", NAVY, Color.WHITE);
            // Removes every stored task with the same text and time and their alarm, then redraws.
            rem.setOnClickListener(v -> { List<String[]> all = load(); all.removeIf(p -> p[0].equals(key) && p[1].equals(task[1])); save(all); cancel(key, task[1]); render(); });
            row.addView(rem);
            listBox.addView(row, Ui.wrapM(this, 2));
        }
    }

    /**
     * Releases the recogniser and the banner so they do not outlive the Activity.
     */
    @Override protected void onDestroy(){ if (recognizer != null) recognizer.destroy(); banner.destroy(); super.onDestroy(); }
    private void toast(String s){ Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
