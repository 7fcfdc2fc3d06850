/*
 * Drives the app under Robolectric as a device would. Main is built and set up, and each step acts
 * on views found in whatever dialog or activity is on top. After every action, settle runs the
 * main looper and the background executor until both stay idle. Between checks it gives Settings,
 * when the app starts it, its own activity controller, and keeps any other started intent for show
 * to print.
 */
package com.elronix.Clickgest_Mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the device for the app: starts Main as the launcher does, then any activity the app starts
 * for itself, and plays a user's steps from the file named by -Dsteps (one a line):
 * type VIEW TEXT, tap VIEW, longpress VIEW, back, menu TITLE, date DD/MM/YYYY, wait SECONDS.
 * A VIEW is a resource name, an id number or a text, looked up in a showing dialog first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Main's controller for the whole run; it is paused and stopped while Settings is on top and
     * restarted when Settings finishes.
     */
    ActivityController<Main> main;
    /**
     * Non-null only while Settings is open; activities sets and clears it.
     */
    ActivityController<? extends Activity> settings;
    /**
     * Intents started for anything but Settings, printed and cleared by show.
     */
    List<Intent> outside = new ArrayList<>();
    /**
     * Number of the next saved screenshot, used in its file name.
     */
    int shot;

    /**
     * Without -Dsteps, only the first screen is shown. A line is skipped when it is blank or
     * begins with '#' in its first column, and each step that runs is followed by its screen.
     */
    @Test
    public void run() throws Exception {
        start();
        String steps = System.getProperty("steps");
        if (steps == null) { show("start"); return; }
        for (String line : Files.readAllLines(new File(steps).toPath())) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            step(line.trim());
            show(line.trim());
        }
        close();
    }

    public Launch start() {
        main = Robolectric.buildActivity(Main.class).setup();
        settle();
        return this;
    }

    public void step(String line) throws Exception {
        // Splitting into at most three parts keeps the spaces in a typed text: type 200051 Perez
        // Gil, Juan gives view 200051 and text Perez Gil, Juan, and type 200051 alone types an
        // empty text. rest holds everything after the command word, for names that contain spaces.
        String[] w = line.split(" ", 3);
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
            case "tap": tap(rest); break;
            case "longpress": find(rest).performLongClick(); settle(); break;
            case "back": back(); break;
            case "menu": menu(rest); break;
            case "date": date(w[1]); break;
            case "wait": waitSeconds(Integer.parseInt(w[1])); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** The activity on top: Settings while it is open, else Main. */
    public Activity top() {
        return settings != null ? settings.get() : main.get();
    }

    public Dialog dialog() {
        // The latest dialog counts only while it is showing, so a dismissed one does not hide the
        // activity beneath it.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public View find(String name) {
        Activity a = top();
        // getIdentifier gives 0 when no id resource has that name. An all-digit name is then taken
        // as the id itself, as for views numbered 200051 from code.
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        if (id == 0 && name.matches("[0-9]+")) id = Integer.parseInt(name);
        List<View> roots = new ArrayList<>();
        // A showing dialog is searched before the activity, and in each root an id match wins over
        // a text match.
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        roots.add(a.getWindow().getDecorView());
        for (View root : roots) {
            View v = id != 0 ? root.findViewById(id) : null;
            if (v == null) v = byText(root, name);
            if (v != null) return v;
        }
        throw new AssertionError("no view " + name + " on screen:\n" + screen());
    }

    /** The text a TextView (or EditText) shows. */
    public String text(String name) {
        return ((TextView) find(name)).getText().toString();
    }

    private View byText(View v, String text) {
        // Hidden subtrees are skipped and the shown text is trimmed before comparing, so padding
        // spaces do not stop a match; the first match in depth-first order wins.
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Replaces the field's text, typing it one character at a time. */
    public Launch type(String name, String text) {
        EditText e = (EditText) find(name);
        // The field takes the focus, and that settles, before the first character, so focus
        // listeners have run.
        e.requestFocus(); settle();
        typed(e, text);
        settle();
        return this;
    }

    /** Replaces an EditText's text a character at a time, as a keyboard does; returns what it then shows. */
    static String typed(EditText e, String text) {
        // Appending one character at a time passes each through the field's input filters and text
        // watchers, which may change or drop it.
        e.setText("");
        for (char c : text.toCharArray()) e.append(String.valueOf(c));
        return e.getText().toString();
    }

    /** Taps a view: it takes the focus if it can; the tap clicks it or its nearest clickable parent, if enabled. */
    public Launch tap(String name) {
        View v = find(name);
        // A view that is not shown fails the step instead of being clicked.
        if (!v.isShown()) throw new AssertionError(name + " is not shown");
        if (v.isFocusableInTouchMode()) v.requestFocus();
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v != null && v.isEnabled()) v.performClick();
        settle();
        return this;
    }

    public Launch back() {
        Dialog d = dialog();
        // A showing dialog takes the back press. Otherwise the top activity gets a down and an up
        // key event, as the hardware key sends.
        if (d != null) d.onBackPressed();
        else {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
        return this;
    }

    public Launch menu(String title) {
        // The menu is rebuilt from onCreateOptionsMenu each time, and every item whose title
        // matches exactly is selected; a title that matches nothing does nothing.
        RoboMenu m = new RoboMenu(top());
        top().onCreateOptionsMenu(m);
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (item.getTitle().toString().equals(title)) top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
        settle();
        return this;
    }

    /** Sets the date of the showing date picker, d/m/yyyy, and confirms it. */
    public Launch date(String dmy) {
        String[] p = dmy.split("/");
        DatePickerDialog d = (DatePickerDialog) dialog();
        // DatePicker months count from 0, so 15/8/2025 becomes updateDate(2025, 7, 15) before the
        // positive button confirms it.
        d.updateDate(Integer.parseInt(p[2]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[0]));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return this;
    }

    public Launch waitSeconds(int seconds) throws InterruptedException {
        // Waits in real time, idling the main looper every 20 ms so that posted work keeps
        // running, then settles.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        settle();
        return this;
    }

    /** Lets the app's background work and the main looper finish, and plays the device's part. */
    public Launch settle() {
        // still counts passes in a row with no unfinished executor task and an idle main looper.
        // Ten in a row, about 100 ms, end the wait; after 20 seconds it returns anyway, without
        // failing.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int still = 0;
        long end = System.currentTimeMillis() + 20000;
        while (still < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            still = pool.getTaskCount() == pool.getCompletedTaskCount() && shadowOf(Looper.getMainLooper()).isIdle() ? still + 1 : 0;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            // Checked on every pass so that an activity started mid-work is brought up before the
            // next idle check.
            activities();
        }
        return this;
    }

    private void activities() {
        // A finishing Settings is destroyed, and Main comes back through restart, start and
        // resume, as it does when returned to.
        if (settings != null && settings.get().isFinishing()) {
            settings.pause().stop().destroy();
            settings = null;
            main.restart().start().resume();
        }
        Intent i;
        // Only intents started by the top activity are read. Settings is built from its own
        // intent, with Main paused and stopped beneath it.
        while ((i = shadowOf(top()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(Settings.class.getName())) {
                main.pause().stop();
                settings = Robolectric.buildActivity(Settings.class, i).setup();
            } else outside.add(i);
        }
    }

    /** What the screen shows: the top dialog or activity, each shown view's id, kind and text. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        Dialog d = dialog();
        // The first line names the top dialog or activity, adds Main's title text when Main is on
        // top, and marks an activity that is finishing.
        View root = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
        s.append(d != null ? "dialog " + d.getClass().getSimpleName() : "activity " + top().getClass().getSimpleName());
        if (top() == main.get()) s.append(" (title: ").append(((TextView) main.get().findViewById(R.id.title_text)).getText()).append(")");
        s.append(top().isFinishing() ? " finishing\n" : "\n");
        views(root, s, 1, false);
        return s.toString();
    }

    private void views(View v, StringBuilder s, int depth, boolean detached) {
        // A detached view, such as a toast's, is never shown, so visibility alone decides for it.
        // Views with neither id nor text are left out, but their children are still listed.
        if (detached ? v.getVisibility() != View.VISIBLE : !v.isShown()) return;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (v.getId() != View.NO_ID || (text != null && !text.isEmpty())) {
            String id = v.getId() == View.NO_ID ? "-" : String.valueOf(v.getId());
            // Ids whose top byte is 0x7f are the app's resources and print by name; others print
            // as numbers, such as 200051.
            if (v.getId() >>> 24 == 0x7f) id = v.getResources().getResourceEntryName(v.getId());
            s.append("  ".repeat(depth)).append(id).append(' ').append(v.getClass().getSimpleName());
            if (text != null) s.append(" \"").append(text.replace("\n", "\\n")).append('"');
            if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) s.append(" checked");
            if (!v.isEnabled()) s.append(" disabled");
            s.append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), s, depth + 1, detached);
    }

    /** Prints the screen, what was started for other apps, notifications and toasts, and saves a PNG. */
    public void show(String step) throws Exception {
        System.out.println("=== " + step);
        System.out.print(screen());
        for (Intent i : outside) System.out.println("started for another app: " + i.getAction() + " " + i.getDataString() + " " + i.getType());
        // Started intents and toasts are cleared after printing, so each appears once.
        // Notifications are listed from the manager each time.
        outside.clear();
        NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications())
            System.out.println("notification: " + n.extras.getCharSequence("android.title") + ": " + n.extras.getCharSequence("android.text"));
        Toast t = ShadowToast.getLatestToast();
        if (t != null) System.out.println("toast: " + views(t.getView()));
        ShadowToast.reset();
        Dialog d = dialog();
        View root = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
        // A PNG is saved only once the root has been laid out with a size. Files are numbered
        // 00.png, 01.png and so on in target/screens.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            new File("target/screens").mkdirs();
            File f = new File("target/screens", String.format("%02d.png", shot++));
            try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("screen saved: " + f);
        }
    }

    private String views(View v) {
        StringBuilder s = new StringBuilder();
        // A toast without a view gives an empty string.
        if (v != null) views(v, s, 0, true);
        return s.toString().trim();
    }

    public void close() {
        // Settings, if open, is destroyed before Main, and settle then lets work started on
        // destroy finish.
        if (settings != null) settings.pause().stop().destroy();
        main.pause().stop().destroy();
        settle();
    }
}
