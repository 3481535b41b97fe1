/*
 * Robolectric tests drive MainActivity through its own views and check what it leaves behind: the
 * "tasks" string in the "sayit" preferences, alarms in ShadowAlarmManager, toasts, notifications
 * and ad results. Tasks are stored one per line, newest first, as text|dueMillis|doneFlag, and
 * add() reads the due time back from the newest line. Each call to start() builds a new activity,
 * so state seen after a restart comes from storage. The ad classes in this build post each load to
 * the main looper, so idling that looper delivers the next ad.
 */
package dev.pages.sayit_tasks.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One hour in milliseconds, the unit of the due-time checks.
     */
    private static final long HOUR = 3600000L;

    // ---- the jobs ----

    @Test
    public void opensTheScreen() {
        MainActivity a = start();
        assertNotNull(find(a, TextView.class, "SayIt Tasks"));
        assertNotNull(find(a, Button.class, "TAP AND SAY YOUR TASK"));
        assertNotNull(find(a, EditText.class, ""));
        assertNotNull(find(a, TextView.class, "Nothing yet. Say your first task."));
        assertNotNull(find(a, Button.class, "Voice reminder pack"));
        // Both runtime permissions must be asked for together in the last request.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .containsAll(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)));
        ViewGroup root = (ViewGroup) shadowOf(a).getContentView();
        // The banner is the first child of the content root's last child; its height is above zero
        // only because loadAd set a minimum height of 50 dp times the screen density, which
        // onMeasure then reports.
        AdView banner = (AdView) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
        assertEquals(AdsConfig.bannerId(), banner.getAdUnitId());
        assertTrue(banner.getHeight() > 0);
    }

    @Test
    public void addsATypedTask() {
        MainActivity a = start();
        add(a, "Call the supplier");
        // The pipe is the field separator, so it becomes a space and the outer spaces are trimmed:
        // "Buy fuel   now", with three inner spaces, is stored first because it is newest.
        add(a, "  Buy fuel | now  ");
        String[] lines = stored().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].matches("Buy fuel   now\\|\\d+\\|0"));
        assertTrue(lines[1].startsWith("Call the supplier|"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kept: Buy fuel   now  \u00b7  "));
        assertEquals("", find(a, EditText.class, "").getText().toString());
        assertNotNull(find(a, TextView.class, "Buy fuel   now  \u00b7"));
        assertNull(find(a, TextView.class, "Nothing yet"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // Each added task schedules its own alarm, so two adds leave two.
        assertEquals(2, alarms().size());
    }

    @Test
    public void speaksATask() {
        MainActivity a = start();
        // With no recognition service registered, a tap only shows the toast below.
        Button speak = find(a, Button.class, "TAP AND SAY");
        speak.performClick();
        assertEquals("This phone has no speech engine ready", ShadowToast.getTextOfLatestToast());

        ComponentName engine = new ComponentName("org.example.speech", "org.example.speech.Engine");
        shadowOf(a.getPackageManager()).addServiceIfNotPresent(engine);
        // Registering a service that answers the RecognitionService interface makes speech
        // recognition available for the second tap.
        shadowOf(a.getPackageManager()).addIntentFilterForService(engine, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        speak.performClick();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent asked = recognizer.getLastRecognizerIntent();
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals("en-NG", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
        // The status line is the second child of the speak button's parent.
        TextView heard = (TextView) ((ViewGroup) speak.getParent()).getChildAt(1);

        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals("Listening. Speak now.", heard.getText().toString());
        Bundle results = new Bundle();
        // Only the first hypothesis is kept; "Waiter" is never stored.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("Water the plants", "Waiter")));
        recognizer.triggerOnResults(results);
        assertEquals("Heard: Water the plants", heard.getText().toString());
        assertTrue(stored().startsWith("Water the plants|"));
        assertEquals(1, alarms().size());
        // An error after a result still overwrites the status line.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("I did not catch that. Tap and try again, or type it below.", heard.getText().toString());
    }

    @Test
    public void ticksATaskDoneAndNotDone() {
        add(start(), "Pay rent");
        // Each find() runs on a new activity, so the box state checked here is read back from
        // storage; ticking done sets the flag to 1 and cancels the alarm.
        find(start(), CheckBox.class, "").performClick();
        assertTrue(stored().endsWith("|1"));
        assertTrue(alarms().isEmpty());
        CheckBox box = find(start(), CheckBox.class, "");
        assertTrue(box.isChecked());
        // Unticking sets the flag back to 0 and schedules the alarm again.
        box.performClick();
        assertTrue(stored().endsWith("|0"));
        assertEquals(1, alarms().size());
        assertFalse(find(start(), CheckBox.class, "").isChecked());
    }

    @Test
    public void removesATask() {
        MainActivity a = start();
        add(a, "Keep me");
        add(a, "Drop me");
        // The first Remove button belongs to "Drop me", the newest task, since the list is drawn
        // newest first.
        find(a, Button.class, "Remove").performClick();
        assertTrue(stored().startsWith("Keep me|"));
        assertFalse(stored().contains("Drop me"));
        assertNull(find(a, TextView.class, "Drop me"));
        assertNotNull(find(a, TextView.class, "Keep me"));
        assertEquals(1, alarms().size());
        // The one alarm left must be the kept task's, found by its "text" extra.
        assertEquals("Keep me", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("text"));
    }

    @Test
    public void aReminderPostsANotificationThatOpensTheApp() {
        add(start(), "Call mum");
        shadowOf(alarmManager()).fireAlarm(alarms().get(0));
        // fireAlarm only queues the broadcast; idling the main looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Call mum", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("sayit", n.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // An intent with no "text" extra makes the receiver post a fallback text instead.
        new AlarmReceiver().onReceive(context(), new Intent());
        List<String> texts = new ArrayList<>();
        for (Notification posted : shadowOf(nm).getAllNotifications()) texts.add(posted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(texts.contains("A SayIt task is due"));
    }

    @Test
    public void rewardedButtonBringsTheMessageWithAndWithoutAnAd() {
        Button unlock = find(start(), Button.class, "Voice reminder pack");
        String message = "Voice reminder pack is on for this phone. Spoken tasks now also speak back their reminder time.";
        // This tap uses up the ad loaded at start, so the next tap finds none and must still show
        // the message.
        unlock.performClick();  // whatever was loaded is used up; the next ad is still loading
        ShadowToast.reset();
        unlock.performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Idling delivers the reloaded ad; showing it grants the reward before dismissal, which
        // also brings the message.
        shadowOf(Looper.getMainLooper()).idle();
        unlock.performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialShowsWhenLoadedAndReloadsAfterDismissal() {
        MainActivity a = start();
        Ads.showInterstitial(a);  // whatever was loaded is used up
        // false because the replacement load is still waiting on the looper.
        assertFalse(Ads.showInterstitial(a));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Ads.showInterstitial(a));
        // show reports dismissal at once, which clears the ad and posts a new load, so nothing is
        // ready until the next idle.
        assertFalse("dismissal clears the shown ad", Ads.showInterstitial(a));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Ads.showInterstitial(a));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("dismissal loads the next", Ads.showInterstitial(a));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void reminderTimeFollowsTheFirstMatchingRule() {
        MainActivity a = start();
        // The first matching rule wins: "in 1 hour 30 minutes tomorrow" gives one hour, ignoring
        // the minutes and "tomorrow"; minutes beat "tomorrow" too, and text matching no rule
        // defaults to one hour.
        assertNear(2 * HOUR, add(a, "Buy fuel in 2 hours"));
        assertNear(HOUR, add(a, "Call back in 1 hour 30 minutes tomorrow"));
        assertNear(5 * 60000L, add(a, "Check the oven in 5 minutes tomorrow"));
        assertNear(HOUR, add(a, "Call mum"));
        // "tomorrow" alone means 09:00 on the next day.
        long ahead = add(a, "Call the supplier tomorrow");
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(System.currentTimeMillis() + ahead);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(next.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, due.get(Calendar.MINUTE));
    }

    @Test
    public void tonightIsTodayBefore7pmAndTomorrowAfter() {
        MainActivity a = start();
        TimeZone zone = TimeZone.getDefault();
        try {
            // At 12:xx the 19:00 deadline is more than 6 but at most 7 hours ahead; at 21:xx it
            // moves to tomorrow, 21 to 22 hours ahead.
            long atNoon = addAtLocalHour(a, 12, "Lock the shop tonight");
            assertTrue(atNoon > 6 * HOUR && atNoon <= 7 * HOUR);
            long atNine = addAtLocalHour(a, 21, "Lock the shop tonight");
            assertTrue(atNine > 21 * HOUR && atNine <= 22 * HOUR);
        } finally {
            // The default zone is put back so later tests do not run in the shifted zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void blankOrPipeOnlyInputStoresNothing() {
        MainActivity a = start();
        type(a, "   ");
        // Blank input is not stored and leaves the field as typed; a lone pipe trims to nothing
        // and is also rejected.
        assertEquals("   ", find(a, EditText.class, "").getText().toString());
        type(a, "|");
        assertEquals("", stored());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void brokenStoredLinesAreDroppedOrStillRendered() {
        // "No flag|100" has only two fields and is dropped; "Bad time|soon|1" is still drawn and
        // written back unchanged when the list is next saved.
        context().getSharedPreferences("sayit", Context.MODE_PRIVATE).edit()
                .putString("tasks", "Good|100|0\nNo flag|100\nBad time|soon|1").commit();
        MainActivity a = start();
        assertNotNull(find(a, TextView.class, "Good  \u00b7"));
        assertNull(find(a, TextView.class, "No flag"));
        assertNotNull(find(a, TextView.class, "Bad time  \u00b7"));
        add(a, "New");
        assertTrue(stored().matches("New\\|\\d+\\|0\nGood\\|100\\|0\nBad time\\|soon\\|1"));
    }

    @Test
    public void alarmIsExactOnlyWhenAllowed() {
        MainActivity a = start();
        add(a, "Inexact");
        // Without exact-alarm permission the window is heuristic; after permission, only the alarm
        // set afterwards is exact, and the earlier one keeps its window.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms().get(0).getWindowLengthMs());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        add(a, "Exact");
        for (ShadowAlarmManager.ScheduledAlarm s : alarms()) {
            String text = shadowOf(s.operation).getSavedIntent().getStringExtra("text");
            assertEquals(text.equals("Exact") ? ShadowAlarmManager.WINDOW_EXACT : ShadowAlarmManager.WINDOW_HEURISTIC,
                    s.getWindowLengthMs());
        }
    }

    // ---- helpers ----

    private static MainActivity start() {
        // setup() runs the activity through create, start and resume, so views and ads are in
        // place on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Context context() { return RuntimeEnvironment.getApplication(); }

    private static String stored() {
        return context().getSharedPreferences("sayit", Context.MODE_PRIVATE).getString("tasks", "");
    }

    /** Types the text and taps "Add typed task". */
    private static void type(MainActivity a, String text) {
        find(a, EditText.class, "").setText(text);
        find(a, Button.class, "Add typed task").performClick();
    }

    /** Adds a typed task and returns how far ahead of now the newest task is due. */
    private static long add(MainActivity a, String text) {
        type(a, text);
        // The first line is the newest task; field 1 is its due time in epoch milliseconds.
        String[] newest = stored().split("\n")[0].split("\\|");
        // Now is read after the add, so the result is a few milliseconds short of the real offset;
        // assertNear allows up to a minute.
        return Long.parseLong(newest[1]) - System.currentTimeMillis();
    }

    /** Moves the default time zone so that the local hour is the given one, then adds the task. */
    private static long addAtLocalHour(MainActivity a, int hour, String text) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset hour - utc is folded into -12..+11; for example UTC 15 and hour 12 give
        // floorMod(9, 24) - 12 = -3, formatted "GMT-03:00", where it is 12 locally.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(hour - utc + 12, 24) - 12)));
        return add(a, text);
    }

    private static void assertNear(long expected, long actual) {
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) < 60000L);
    }

    private static AlarmManager alarmManager() { return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE); }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() { return shadowOf(alarmManager()).getScheduledAlarms(); }

    /** The first view of the type whose text starts with the prefix, or null. */
    private static <T extends TextView> T find(MainActivity a, Class<T> type, String prefix) {
        // Breadth-first walk: children are appended to the end of the queue, so the match nearest
        // the root wins, and an empty prefix matches any view of the type.
        List<View> todo = new ArrayList<>(List.of(shadowOf(a).getContentView()));
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
            if (type.isInstance(v) && ((TextView) v).getText().toString().startsWith(prefix)) return type.cast(v);
        }
        return null;
    }
}
