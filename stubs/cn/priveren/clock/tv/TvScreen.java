/*
 * The TV set's parts that act on the app inside Robolectric, for TvSet and for tests: the LAN
 * address on the active network, the launcher start, the main looper kept in step with real time,
 * activities followed through startActivity and finish, toasts, the sound (counted, and written to a WAV file),
 * and the remote control's keys and the screen's texts and pixels. Compiled with the tests only.
 */
package cn.priveren.clock.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

final class TvScreen {
    /** 1920x1080 pixels at density 2, landscape, a television. */
    static final String QUALIFIERS = "w960dp-h540dp-land-television-xhdpi";
    private final Consumer<String> out;
    private final long realStart = System.nanoTime(), clockStart = SystemClock.uptimeMillis();
    private ActivityController<? extends Activity> controller;
    private boolean closed = true;
    private int toasts;
    private RandomAccessFile wav;
    private long written, heard;

    TvScreen(String lan, String sound, String routes, Consumer<String> out) throws Exception {
        this.out = out;
        KeyStoreStandIn.install();
        // A TV is driven by its remote, so its windows are never in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        toasts = ShadowToast.shownToastCount();
        if (!lan.isEmpty()) {
            ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties properties = new LinkProperties();
            properties.addLinkAddress(new LinkAddress(InetAddress.getByName(lan), 24));
            shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), properties);
        }
        if (!routes.isEmpty()) {
            System.setProperty("tv.route", routes);
            LanRoute.install();
        }
        if (!sound.isEmpty()) {
            wav = new RandomAccessFile(sound, "rw");
            wav.setLength(0);
            header();
        }
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (this) {
                heard += data.length;
                if (wav == null) return;
                try { wav.seek(44 + written); wav.write(data); written += data.length; header(); }
                catch (IOException failed) { out.accept("sound file: " + failed); }
            }
        });
    }

    /** The bytes the speaker has played since the last call. */
    synchronized long heard() {
        long bytes = heard;
        heard = 0;
        return bytes;
    }

    /** A 16-bit mono 22050 Hz WAV header for what has been written so far. */
    private void header() throws IOException {
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        head.put("RIFF".getBytes()).putInt((int) (36 + written)).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt((int) written);
        wav.seek(0);
        wav.write(head.array());
    }

    Activity current() { return closed ? null : controller.get(); }

    /** Starts the manifest's launcher activity, as the TV's home screen does. */
    void launch() throws Exception {
        if (!closed) throw new IllegalStateException("the app is open");
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName());
        if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, intent).setup();
        closed = false;
        step();
    }

    /** Runs the main looper up to real time, then follows started and finished activities. */
    void step() throws Exception {
        long target = clockStart + (System.nanoTime() - realStart) / 1_000_000, now = SystemClock.uptimeMillis();
        if (target > now) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(target - now));
        else shadowOf(Looper.getMainLooper()).idle();
        int count = ShadowToast.shownToastCount();
        if (count > toasts) { toasts = count; out.accept("toast " + ShadowToast.getTextOfLatestToast()); }
        if (closed) return;
        Activity activity = controller.get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            ActivityController<? extends Activity> old = controller;
            if (activity.isFinishing()) old.pause();
            start(next);
            if (activity.isFinishing()) old.stop().destroy();
        } else if (activity.isFinishing()) {
            controller.pause().stop().destroy();
            closed = true;
            out.accept("app closed");
        }
    }

    /** Lets the given time pass in step with the clock. */
    void pass(long millis) throws Exception {
        long end = System.nanoTime() + millis * 1_000_000;
        for (long left; (left = end - System.nanoTime()) > 0; ) {
            Thread.sleep(Math.max(1, Math.min(20, left / 1_000_000)));
            step();
        }
        step();
    }

    private View root() {
        Activity activity = current();
        if (activity == null) throw new IllegalStateException("the app is closed");
        return activity.getWindow().getDecorView();
    }

    /** The page's texts in order, one a line: buttons in [], inputs in <>, the focused one marked. */
    String show() {
        StringBuilder text = new StringBuilder();
        for (View view : views(root())) {
            String item = view instanceof BoardView ? "[board]"
                    : view instanceof EditText ? "<" + ((EditText) view).getHint() + "> " + ((((EditText) view).getInputType()
                            & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD ? "•".repeat(((EditText) view).length()) : ((EditText) view).getText())
                    : view instanceof Button ? "[" + ((Button) view).getText() + "]"
                    : view instanceof TextView ? ((TextView) view).getText().toString()
                    : view instanceof ImageView && ((ImageView) view).getDrawable() != null ? "[image]" : null;
            if (item != null) text.append(view.isFocused() ? "> " : "  ").append(item).append('\n');
        }
        return text.toString();
    }

    private static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return all;
        all.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            all.addAll(views(((ViewGroup) view).getChildAt(i)));
        return all;
    }

    /** The screen as drawn. */
    Bitmap screen() {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    void shot(String file) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) { screen().compress(Bitmap.CompressFormat.PNG, 100, stream); }
    }

    private static int code(String name) {
        String upper = name.trim().toUpperCase();
        switch (upper) {
            case "OK": case "CENTER": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "UP": case "DOWN": case "LEFT": case "RIGHT": return KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + upper);
            default:
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + upper);
                if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no key " + name);
                return code;
        }
    }

    /** One press of a remote key; arrows the app does not use move the focus, as the system does. */
    void key(String name) throws Exception {
        int code = code(name);
        Activity activity = current();
        boolean used = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        used |= activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = activity.getCurrentFocus();
        if (!used && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        step();
    }

    /** The view showing that text: exactly, else the first that starts with it. */
    private TextView find(String text) {
        TextView start = null;
        for (View view : views(root())) {
            if (!(view instanceof TextView) || view instanceof EditText) continue;
            String shown = ((TextView) view).getText().toString();
            if (shown.equals(text)) return (TextView) view;
            if (start == null && shown.startsWith(text)) start = (TextView) view;
        }
        if (start == null) throw new IllegalArgumentException("nothing shows " + text);
        return start;
    }

    /** Moves the focus to the button and presses OK, as the remote would. */
    void click(String text) throws Exception {
        TextView view = find(text);
        view.requestFocus();
        if (!view.isFocused()) view.performClick();
        else key("OK");
        step();
    }

    void type(String hint, String text) throws Exception {
        for (View view : views(root()))
            if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).startsWith(hint)) {
                view.requestFocus();
                ((EditText) view).setText(text);
                step();
                return;
            }
        throw new IllegalArgumentException("no input " + hint);
    }

    /** Holds OK on the button for the given seconds, then lets go. */
    void hold(String text, double seconds) throws Exception {
        TextView view = find(text);
        view.requestFocus();
        step();
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        pass((long) (seconds * 1000));
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        step();
    }

    /** Closes the app as the system does when the TV turns off. */
    void close() throws Exception {
        if (!closed) { controller.pause().stop().destroy(); closed = true; }
        if (wav != null) synchronized (this) { wav.close(); }
    }
}
