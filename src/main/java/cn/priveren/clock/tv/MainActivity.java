/*
 * Runs a full-screen TV app that logs into a store computer over the LAN, lists its events and
 * shows a live board for the chosen one. Every page (login, list, select, menu, screen) is built
 * in code by begin(), which also stops polling and bumps epoch. Network calls run one at a time on
 * a single background thread; each result is posted back to the main thread and dropped if epoch
 * has moved on, so results from a page the user has left are ignored. On the screen page two
 * looping callbacks run: tick redraws the board and plays the warning cue, and poll fetches fresh
 * match data and plays level or end cues.
 */
package cn.priveren.clock.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int WHITE = 0xfff5f8ed;
    private static final int GRAY = 0xffaac4b7;
    private static final int LIGHT = 0xffc7f490;

    /**
     * Callbacks posted here run on the UI thread; every background result comes back through it
     * before it touches views or fields.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so only one login, list or screen request runs at a time, in the order it
     * was queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private StoreClient client;
    private BoardView board;
    private Announcer sound;
    private Toast toast;
    private TextView info;
    private LinearLayout panel;
    /**
     * Generation counter for async work. It is raised by stopPolling() (so by every begin() and
     * display()), by a login attempt and by onDestroy(). Jobs capture it as serial and discard
     * their result if it no longer matches.
     */
    private int epoch;
    private int currentId;
    private String currentKey = "";
    /**
     * Current page: "login", "list", "select", "menu" or "screen". onResume, onPause, onKeyDown,
     * onBackPressed, tick and poll all branch on it.
     */
    private String page = "";
    /**
     * Consecutive poll failures, capped at 4, which sets the retry delay.
     */
    private int failures;
    private boolean visible;
    private boolean muted;
    /**
     * Keeps the warning cue to once per countdown; tick re-arms it when the time left rises above
     * the warning threshold.
     */
    private boolean warningPlayed;
    /**
     * Elapsed-realtime stamp of the last remote hint toast; 0 means none shown yet.
     */
    private long hintAt;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences("display", MODE_PRIVATE);
        muted = prefs.getBoolean("muted", false);
        sound = new Announcer(this);
        // A saved event id and screen key let the app reopen the board directly without logging in
        // again.
        currentId = prefs.getInt("event", 0);
        currentKey = prefs.getString("key", "");
        if (currentId > 0 && !currentKey.isEmpty()) {
            try {
                // The StoreClient constructor throws IllegalArgumentException for a host it
                // rejects; the catch falls through to the login page.
                client = new StoreClient(prefs.getString("host", ""));
                display(false);
                return;
            } catch (IllegalArgumentException ignored) {
            }
        }
        login("");
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            immersive();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // visible gates both polling loops and sound, so it must be set before startPolling().
        visible = true;
        immersive();
        if ("screen".equals(page)) {
            startPolling();
        }
    }

    @Override
    protected void onPause() {
        // Cleared first so any tick or poll already queued returns without rescheduling itself.
        visible = false;
        if ("screen".equals(page)) {
            stopPolling();
        }
        sound.quiet();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Bumping epoch makes any background result still in flight return without touching views;
        // shutdownNow() then interrupts the running request.
        epoch++;
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        sound.close();
        super.onDestroy();
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, e.g. dp(8) at density 2.0 gives 16.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable bg(int color, int border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(8));
        drawable.setStroke(dp(2), border);
        return drawable;
    }

    private void style(TextView view, boolean input) {
        // StateListDrawable picks the first state list that matches, so pressed is checked before
        // focused and the empty default state must come last.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, bg(0xff92d874, LIGHT));
        drawable.addState(new int[]{android.R.attr.state_focused}, bg(input ? 0xff244638 : LIGHT, LIGHT));
        drawable.addState(new int[]{}, bg(0xff1d3a30, 0xff355749));
        view.setBackground(drawable);
        ColorStateList color = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}},
                new int[]{input ? WHITE : 0xff0c201a, WHITE});
        view.setTextColor(color);
        view.setPadding(dp(15), dp(8), dp(15), dp(8));
        view.setMinHeight(dp(48));
        view.setFocusable(true);
        // Only inputs take focus on touch; buttons stay non-focusable in touch mode so a tap fires
        // the click at once, while D-pad focus still works.
        view.setFocusableInTouchMode(input);
    }

    private <T extends View> T append(T view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FILL, WRAP);
        params.topMargin = dp(topDp);
        // Adds to whichever panel the last begin() created, so begin() must run before any line,
        // button or input.
        panel.addView(view, params);
        return view;
    }

    private TextView line(String text, int sp, int color, boolean bold, int topDp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return append(view, topDp);
    }

    private Button button(String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextSize(18);
        view.setGravity(Gravity.CENTER);
        style(view, false);
        view.setOnClickListener(current -> action.run());
        return append(view, 10);
    }

    private EditText input(String hint, String value, int type) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setHintTextColor(GRAY);
        view.setTextSize(18);
        view.setInputType(type);
        view.setSingleLine(true);
        view.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        view.setText(value);
        // Puts the cursor after the pre-filled text.
        view.setSelection(value.length());
        style(view, true);
        return append(view, 9);
    }

    private void begin(String nextPage, String title, String message) {
        // Leaving any page stops polling and bumps epoch, so older async results are discarded on
        // arrival.
        stopPolling();
        page = nextPage;
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff1b4937, 0xff0c201a, 0xff0a1915}));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(36), dp(22), dp(36), dp(22));

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Panel width is the screen width minus 80dp, held between 250dp and 570dp. At density 2
        // on a 1920 px screen, min(1140, 1760) gives 1140; on a 600 px screen, min(1140, 440)
        // gives 440, which is raised to 500.
        int width = Math.max(dp(250), Math.min(dp(570), getResources().getDisplayMetrics().widthPixels - dp(80)));
        root.addView(panel, new LinearLayout.LayoutParams(width, WRAP));
        scroll.addView(root, new FrameLayout.LayoutParams(FILL, WRAP));

        line("♠   德州酒馆    /    TV", 16, LIGHT, true, 0);
        line(title, 29, WHITE, true, 5);
        // info is kept so error() and progress text can later replace this message.
        info = line(message, 15, GRAY, false, 6);
        setContentView(scroll);
        immersive();
    }

    private void error(String message) {
        info.setTextColor(0xffffcb80);
        info.setText(message);
    }

    private void say(String message) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private String problem(Exception failure) {
        // These exception types carry a message meant for the user; JSON errors and everything
        // else map to fixed texts.
        if (failure instanceof StoreClient.ApiError || failure instanceof IllegalArgumentException) {
            return failure.getMessage();
        }
        if (failure instanceof JSONException) return "门店数据无法读取，请确认电脑端版本与地址";
        return "暂时无法连接。请确认电脑已用局域网模式启动，且电视和电脑在同一网络。";
    }

    private void login(String carried) {
        begin("login", "连接门店电脑",
                "电脑端运行「局域网启动」，在账号权限中创建「现场观众」账号。");
        if (!carried.isEmpty()) error(carried);

        EditText host = input("电脑 IP 地址，例如 192.168.1.20", prefs.getString("host", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText user = input("现场观众账号", prefs.getString("username", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText pass = input("密码", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

        // Created with an empty action, then given a real listener, because that listener has to
        // refer to connect itself to disable and re-enable it.
        Button connect = button("连接并选择赛事", () -> {
        });
        connect.setOnClickListener(current -> {
            StoreClient next;
            try {
                next = new StoreClient(host.getText().toString());
            } catch (IllegalArgumentException e) {
                error(e.getMessage());
                host.requestFocus();
                return;
            }
            String account = user.getText().toString().trim();
            String secret = pass.getText().toString();
            if (account.isEmpty() || secret.isEmpty()) {
                error("请填写现场观众账号和密码");
                return;
            }
            // A fresh serial lets a later attempt or page change cancel this one. The button stays
            // disabled until the failure path re-enables it or the page changes.
            int serial = ++epoch;
            connect.setEnabled(false);
            info.setText("正在连接门店…");
            // The password is cleared as soon as it is read, so it is never kept on screen or
            // saved.
            pass.setText("");
            io.execute(() -> {
                try {
                    next.login(account, secret);
                    main.post(() -> {
                        if (serial != epoch || isFinishing()) return;
                        client = next;
                        // On success the host and username are remembered, and any saved event and
                        // key are dropped because they may belong to another store.
                        prefs.edit().putString("username", account)
                                .putString("host", client.host)
                                .remove("event").remove("key").apply();
                        currentId = 0;
                        currentKey = "";
                        board = null;
                        events();
                    });
                } catch (Exception e) {
                    main.post(() -> {
                        if (serial != epoch) return;
                        connect.setEnabled(true);
                        error(problem(e));
                        pass.requestFocus();
                    });
                }
            });
        });
        // Done on the password keyboard acts as pressing connect.
        pass.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                connect.performClick();
                return true;
            }
            return false;
        });
        button("离线演示", () -> display(true));
        if (currentId > 0) button("返回已连接的赛事", () -> display(false));
        // Focus goes to the first field the user still has to fill: host when empty, otherwise the
        // password.
        if (host.getText().length() == 0) host.requestFocus();
        else pass.requestFocus();
    }

    private void events() {
        begin("list", "选择赛事", "正在获取本店未归档赛事…");
        // Read after begin(), which has already bumped epoch, so only a later page change
        // invalidates this list.
        int serial = epoch;
        StoreClient current = client;
        io.execute(() -> {
            try {
                JSONArray items = current.list();
                main.post(() -> {
                    if (serial != epoch) return;
                    info.setText(items.length() > 0
                            ? "用方向键选择，按确定键进入大屏。"
                            : "暂无赛事，请在电脑上创建后刷新。");
                    Button first = null;
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        // Entries that are not objects or have no positive id are skipped.
                        if (item == null || item.optInt("id") <= 0) continue;
                        int eventId = item.optInt("id");
                        String value = item.optString("status");
                        String state = value.equals("active") ? "进行中"
                                : value.equals("planned") ? "待开赛"
                                : value.equals("finished") ? "已结束" : "已取消";
                        Button choice = button(item.optString("event_name") + "    ·    "
                                + state + "    #" + eventId, () -> select(eventId));
                        // Focus starts on the first listed event, but the event currently shown
                        // wins if it is in the list.
                        if (first == null || eventId == currentId) first = choice;
                    }
                    Button refreshButton = button("刷新赛事", this::events);
                    button("切换门店 / 账号", () -> login(""));
                    (first != null ? first : refreshButton).requestFocus();
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (serial == epoch) listFailure(e);
                });
            }
        });
    }

    /**
     * Shared by the list and select pages. A 401 sends the user back to login; other failures keep
     * the page and offer retry and back buttons.
     */
    private void listFailure(Exception failure) {
        if (failure instanceof StoreClient.ApiError
                && ((StoreClient.ApiError) failure).status == 401) {
            login("请登录现场观众账号以切换赛事");
            return;
        }
        error(problem(failure));
        button("重试", this::events).requestFocus();
        button("返回登录", () -> login(""));
    }

    private void select(int eventId) {
        begin("select", "正在打开赛事", "正在读取大屏数据…");
        int serial = epoch;
        StoreClient current = client;
        io.execute(() -> {
            try {
                // The event's screen key is fetched and saved with the id, so onCreate can reopen
                // this board after a restart.
                String remoteKey = current.screenKey(eventId);
                main.post(() -> {
                    if (serial != epoch) return;
                    currentId = eventId;
                    currentKey = remoteKey;
                    prefs.edit().putInt("event", currentId)
                            .putString("key", currentKey).apply();
                    display(false);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (serial == epoch) listFailure(e);
                });
            }
        });
    }

    /**
     * Builds a fresh board each time, losing the previous match and logo. Polling starts here only
     * while visible; otherwise onResume starts it.
     */
    private void display(boolean demo) {
        stopPolling();
        page = "screen";
        failures = 0;
        warningPlayed = false;
        board = new BoardView(this);
        board.demo = demo;
        board.setOnClickListener(current -> menu());
        if (demo) {
            try {
                // Demo data is built from the current Unix time in seconds and applied at once,
                // since demo boards are never polled.
                board.apply(Match.demo(System.currentTimeMillis() / 1000), null,
                        SystemClock.elapsedRealtime());
            } catch (JSONException exception) {
                login("无法载入演示");
                return;
            }
        }
        setContentView(board);
        board.requestFocus();
        immersive();
        if (visible) startPolling();
        // The hint shows at most once every 30 seconds; the hintAt == 0 check ensures the first
        // display shows it even within 30 s of boot.
        if (SystemClock.elapsedRealtime() - hintAt > 30000 || hintAt == 0) {
            hintAt = SystemClock.elapsedRealtime();
            say("按遥控器确定键打开菜单");
        }
    }

    private void menu() {
        // Reached only from the board, so without one there is nothing to return to.
        if (board == null) return;
        begin("menu", "大屏菜单",
                board.demo ? "当前为离线演示" : client.host);
        button("继续显示", this::resumeScreen).requestFocus();
        button(muted ? "开启本机声音" : "关闭本机声音", () -> {
            muted = !muted;
            prefs.edit().putBoolean("muted", muted).apply();
            if (muted) {
                sound.quiet();
            } else {
                // Plays the start cue when unmuting so the user hears that sound is on again.
                sound.play("start", "", true, false);
            }
            resumeScreen();
        });
        if (!board.demo) {
            button("切换赛事", this::events);
            button("重新连接", () -> display(false));
        }
        button(board.demo ? "返回登录" : "更换门店 / 账号", () -> login(""));
        if (currentId > 0) button("忘记这台电视的连接", () -> {
            // Clears every saved preference, including host, username and the mute flag, though
            // muted in memory keeps its value.
            prefs.edit().clear().apply();
            currentId = 0;
            currentKey = "";
            client = null;
            board = null;
            login("");
        });
        button("退出应用", this::finish);
    }

    /**
     * Goes back to the existing board without rebuilding it, so the last match and logo stay until
     * the next poll.
     */
    private void resumeScreen() {
        if (board == null) {
            login("");
            return;
        }
        page = "screen";
        setContentView(board);
        board.requestFocus();
        immersive();
        startPolling();
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        if (page.equals("screen")
                && (code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_MENU
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            // Holding the key does not reopen the menu, but repeats are still consumed so the
            // system does not handle them.
            if (event.getRepeatCount() == 0) menu();
            return true;
        }
        return super.onKeyDown(code, event);
    }

    @Override
    public void onBackPressed() {
        // Back walks up one level: menu to screen, screen to menu, list to the board or login,
        // select to list. Login and any other page close the app.
        switch (page) {
            case "menu":
                resumeScreen();
                break;
            case "screen":
                menu();
                break;
            case "list":
                if (currentId > 0) display(false);
                else login("");
                break;
            case "select":
                events();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Raising epoch makes a poll already in flight drop its result instead of rescheduling, so
     * only one poll chain ever exists.
     */
    private void stopPolling() {
        epoch++;
        main.removeCallbacks(tick);
        main.removeCallbacks(poll);
    }

    private void startPolling() {
        // Stopping first prevents two tick or poll chains from running together.
        stopPolling();
        if (!visible || board == null) return;
        main.post(tick);
        // Demo boards only tick and are never polled.
        if (!board.demo) main.post(poll);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!visible || !page.equals("screen")) return;
            Match match = board.match;
            if (match != null && !board.demo && !board.offline && match.timed) {
                // Time left is computed from the elapsed time since board.sync, the moment the
                // last poll result was applied.
                long seconds = match.left(SystemClock.elapsedRealtime() - board.sync);
                if (seconds > match.warning) warningPlayed = false;
                // With a warning of 60: at 61 s the flag is reset, at 60 s the cue plays once, and
                // at 59 s nothing happens. Reaching 0 never triggers it.
                if (!warningPlayed && seconds > 0 && seconds <= match.warning) {
                    warningPlayed = true;
                    announce(match, "warning", VoiceText.warning(
                            match.rest, seconds));
                }
            }
            board.invalidate();
            // Reschedules itself every 500 ms until the page changes or the activity is hidden.
            main.postDelayed(this, 500);
        }
    };

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Everything the request needs is read on the main thread before going to the
            // background, because the fields may change while it runs.
            if (!visible || !page.equals("screen") || board.demo) return;
            int serial = epoch;
            int eventId = currentId;
            String key = currentKey;
            StoreClient current = client;
            Match old = board.match;
            Bitmap oldLogo = board.logo;
            io.execute(() -> {
                try {
                    Match next = new Match(current.screen(eventId, key));
                    long observed = SystemClock.elapsedRealtime();
                    // The logo is decoded only on the first poll or when its data URL string
                    // changes; otherwise the bitmap already shown is reused.
                    Bitmap logo = old == null || !old.logo.equals(next.logo)
                            ? decode(next.logo) : oldLogo;
                    main.post(() -> {
                        if (serial != epoch) return;
                        failures = 0;
                        // Cues only fire against a known previous state that had not ended, so the
                        // first poll and polls after the end stay silent.
                        if (old != null && !old.ended) {
                            boolean changedLevel = old.levelId != next.levelId;
                            boolean changedState = !old.state.equals(next.state)
                                    && next.ended;
                            if (changedLevel || changedState) {
                                warningPlayed = false;
                                String cue = next.ended ? "end"
                                        : next.rest ? "break" : "level";
                                announce(next, cue, next.announcement);
                            }
                        }
                        board.apply(next, logo, observed);
                        // The next poll is scheduled only after this one finishes, so requests
                        // never overlap.
                        main.postDelayed(poll, 950);
                    });
                } catch (Exception e) {
                    main.post(() -> {
                        if (serial != epoch) return;
                        if (e instanceof StoreClient.ApiError
                                && ((StoreClient.ApiError) e).status == 404) {
                            prefs.edit().remove("event").remove("key").apply();
                            currentId = 0;
                            currentKey = "";
                            board = null;
                            login("赛事已归档或大屏链接失效，请重新选择");
                            return;
                        }
                        board.offline = true;
                        board.notice = "正在重连门店电脑…";
                        board.invalidate();
                        // Back-off grows with each failure and then stays: 1.5 s, 3 s, 4.5 s, then
                        // 6 s.
                        failures = Math.min(4, failures + 1);
                        main.postDelayed(poll, 1500L * failures);
                    });
                }
            });
        }
    };

    private Bitmap decode(String dataUrl) {
        // Only image data URLs up to 500,000 characters are decoded; anything else shows no logo.
        if (!dataUrl.startsWith("data:image/") || dataUrl.length() > 500_000) {
            return null;
        }
        try {
            // The Base64 payload starts after the first comma; with no comma indexOf gives -1 and
            // the whole string is decoded.
            byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1),
                    Base64.DEFAULT);
            BitmapFactory.Options size = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so oversized or unreadable images are
            // rejected before any pixels are allocated.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
            if (size.outWidth < 1 || size.outHeight < 1
                    || size.outWidth > 8192 || size.outHeight > 8192) return null;
            size.inJustDecodeBounds = false;
            size.inSampleSize = 1;
            int span = Math.max(size.outWidth, size.outHeight);
            while (span / size.inSampleSize > 512) size.inSampleSize *= 2;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void announce(Match match, String cue, String text) {
        // Cues play only when sound is on and the screen is in front.
        if (!muted && visible) {
            sound.play(cue, text, match.sound, match.tts);
        }
    }
}
