/*
 * Checks MainActivity's cards, that its theme choice persists, the channel restart and the battery
 * question. It also holds view helpers that the other test classes use: texts and screen gather
 * the text of every TextView, and click finds a view by exact text and clicks its nearest
 * clickable ancestor. click idles the main looper afterwards, so work posted by the click is done
 * before the next assertion.
 */
package com.pellerio.pddprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Walks depth-first; any TextView subclass, buttons and edit fields included, adds its text
     * and a newline.
     */
    static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static String screen(android.app.Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** Clicks the nearest clickable view holding the last text view that reads exactly text. */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no " + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // A match in a later child replaces an earlier one, and a match in a descendant replaces v
        // itself, so the last match in traversal order wins.
        View hit = v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) hit = f;
            }
        }
        return hit;
    }

    @Test
    public void opensWithItsCards() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        String screen = sb.toString();
        assertTrue(screen, screen.contains("界面主题"));
        assertTrue(screen, screen.contains("查库"));
        assertTrue(screen, screen.contains("打赏"));
    }

    @Test
    public void themeChoiceIsKeptAndApplied() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(Ui.isNight());
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // Day mode starts with the light status bar flag set; the mask keeps only that bit.
        assertEquals(light, a.getWindow().getDecorView().getSystemUiVisibility() & light);
        click(a.getWindow().getDecorView(), "夜间模式");
        // Choosing night stores mode 2. A newly built activity still reads night and clears the
        // light flag, so the choice outlives the activity.
        assertEquals(2, Ui.themeMode());
        assertTrue(Ui.isNight());
        MainActivity night = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Ui.isNight());
        assertEquals(0, night.getWindow().getDecorView().getSystemUiVisibility() & light);
    }

    @Test
    public void channelCardShowsStoppedThenRestarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Binding is made to fail, so the card opens stopped and shows its restart button.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, IpcService.class));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(a).contains("重启") && !screen(a).contains("已连接"));
        click(a.getWindow().getDecorView(), "重启");
        String s = "";
        // Runs up to 100 rounds of a real 30 ms sleep plus a looper idle, waiting for the
        // restarted server. The shown address must use IpcServer.port().
        for (int i = 0; i < 100 && !s.contains("已连接"); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
            s = screen(a);
        }
        assertTrue(s, s.contains("已连接") && s.contains("127.0.0.1:" + IpcServer.port()));
    }

    /** Opens the battery settings from the card, as the user does, and comes back a few seconds later. */
    private static AlertDialog visitBatterySettings(ActivityController<MainActivity> c) throws InterruptedException {
        click(c.get().getWindow().getDecorView(), "去设置");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "允许电池无限制（推荐）");
        // Both real time and looper time pass between pause and resume.
        c.pause();
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        c.resume();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the question dialog only if it is showing after resume, otherwise null.
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void batteryQuestionOnceDismissedStaysDismissed() throws InterruptedException {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog asked = visitBatterySettings(c);
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(c.get()).getNextStartedActivity().getAction());
        // The first visit starts the ignore-battery-optimizations request and shows the question.
        // The neutral button dismisses it, and a second identical visit must show no dialog.
        asked.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(visitBatterySettings(c));
    }
}
