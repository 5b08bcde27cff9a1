/*
 * Runs the TV side of a tournament clock: it shows the board, builds menu and pairing pages from
 * code, and starts a background RemoteServer that phones pair with through a QR code and a
 * confirmed six-digit number. onCreate restores the Tournament engine from preferences and wires
 * its sound cues to Announcer. A 250 ms tick on the main thread redraws the board, watches pending
 * pairing requests and rescans network addresses. Every page is rebuilt through page(), which ends
 * any recovery hold and hides the pairing invite unless approval follows. The page string tells
 * async callbacks and the tick which screen is current.
 */
package cn.priveren.clock.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.common.BitMatrix;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** TV UI, network discovery, pairing, approval and long-press admin recovery. */
public final class HostActivity extends Activity {
    private static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int WHITE = 0xfff5f8ed;
    private static final int LIGHT = 0xffc7f490;
    private static final int GRAY = 0xffaac4b7;
    /**
     * Preference key for the admin grant; storageKey maps the "admin" role here, and saving a new
     * password removes it so the old admin phone must log in again.
     */
    private static final String ADMIN_GRANT = "auth.admin.password2";

    /* Main thread state. */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private Tournament engine;
    private RemoteServer server;
    private BroadcastName broadcast;
    private Announcer sound;
    private BoardView board;
    private LinearLayout items;
    /**
     * The request the approval page shows; the tick compares it by identity with server.pending()
     * to detect a replaced or expired request.
     */
    private RemoteServer.Request shown;
    private boolean visible;
    /**
     * True while the identity thread runs, so bind() never starts a second one.
     */
    private boolean preparing;
    /**
     * Set when server startup threw; pairScreen then skips bind() until the refresh button clears
     * it.
     */
    private boolean failed;
    /**
     * True when the pair page offers follower (display) pairing rather than dealer pairing.
     */
    private boolean displayPair;
    private String page = "";
    /**
     * Revision and remaining second last drawn; a pair of -1 values forces the next drawBoard to
     * redraw.
     */
    private long drawnRevision = -1L;
    private long lastSecond = -1L;
    /**
     * wall and origin anchor time(): the wall clock read once at creation plus the monotonic time
     * elapsed since.
     */
    private long wall;
    private long origin;
    /**
     * Elapsed-realtime deadline after which the pair page rescans network addresses.
     */
    private long nextCheck;
    /**
     * The address placed in the QR code; empty when no usable IPv4 address was found.
     */
    private String ip = "";
    private List<String> interfaces = new ArrayList<>();
    /**
     * Label updated by the tick on pair and approve pages; null when no such page is shown.
     */
    private TextView countdown;
    /**
     * Last name broadcast over NSD, so advertise() re-registers only when the name changes.
     */
    private String lastLabel = "";
    private final RecoveryHold hold = new RecoveryHold();
    private Button recoveryButton;
    /**
     * Runs while a recovery hold is active and updates the button about every 120 ms. The count
     * rounds up: 4001 ms left shows 5 seconds, 1000 ms shows 1, and 0 or less asks the user to
     * release.
     */
    private final Runnable recoveryTick = new Runnable() {
        @Override public void run() {
            if (!hold.active() || !"recovery".equals(page) || !visible) return;
            long left = hold.remaining(SystemClock.elapsedRealtime());
            recoveryButton.setText(left <= 0 ? "请松开，设置新密码"
                    : "请持续按住确认键   " + ((left + 999) / 1000) + " 秒");
            if (left > 0) main.postDelayed(this, 120);
        }
    };

    /**
     * Last mirrored snapshot applied; drawBoard compares it by identity, so the same object from
     * server.mirrored() is never parsed twice.
     */
    private JSONObject lastRemote;
    /**
     * Self-rescheduling loop, every 250 ms, that stops while the activity is not visible; onResume
     * restarts it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            drawBoard();
            if (server != null && "approve".equals(page)) {
                // A null or different pending request means the shown one expired or was replaced,
                // so the approval page is closed.
                RemoteServer.Request latest = server.pending();
                if (latest != shown) { toast("申请已失效"); showBoard(); }
                else countdown.setText("剩余 " + server.validSeconds() + " 秒   ·   号码不同请拒绝");
            }
            if ("pair".equals(page) && server != null) {
                // Follower pairing is dropped as soon as the server reports it can no longer
                // follow; return after rescheduling, so the checks below never see the board page.
                if (displayPair && !server.canFollow()) {
                    toast("本机无法作为副屏，请先暂停计时并移除已有副屏");
                    showBoard();
                    main.postDelayed(this, 250);
                    return;
                }
                // Rescan at most once per 3.5 s; a changed address invalidates the QR code, so the
                // page is rebuilt.
                if (SystemClock.elapsedRealtime() > nextCheck) {
                    String oldIp = ip; findNetwork(); if (!ip.equals(oldIp)) pairScreen();
                }
                if (!ip.isEmpty() && countdown != null) {
                    RemoteServer.Request latest = server.pending();
                    int wait = server.validSeconds();
                    // An incoming request replaces the pair page with approval; once the invite's
                    // validity reaches 0 the page is rebuilt, which generates the code again.
                    if (latest != null) approval(latest);
                    else if (wait == 0) pairScreen();
                    else countdown.setText("仅限对应应用扫码   ·   " + wait + " 秒后刷新");
                }
            }
            main.postDelayed(this, 250);
        }
    };

    /**
     * Example: wall 1,000,000 and origin 5,000 with elapsed time now 8,000 gives 1,003,000.
     * Changes to the system clock after launch do not move this time.
     */
    private long time() { return wall + (SystemClock.elapsedRealtime() - origin); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences("host", MODE_PRIVATE);
        // Both anchors are read together, so time() starts at the current wall clock.
        wall = System.currentTimeMillis();
        origin = SystemClock.elapsedRealtime();
        board = new BoardView(this);
        board.local = true;
        board.setOnClickListener(v -> menu());
        sound = new Announcer(this);
        try {
            // The engine restores the saved event JSON (null on first run), reads time through
            // time(), and saves each new state back to "event". Sound cues arrive on other threads
            // and are posted to the main thread, where they are dropped while the activity is
            // hidden.
            engine = new Tournament(prefs.getString("event", null), this::time,
                    value -> prefs.edit().putString("event", value).apply(),
                    (cue, text, soundOn, ttsOn) -> main.post(() -> {
                        if (!visible) return;
                        if (cue.equals("quiet")) sound.quiet();
                        else if (cue.equals("test")) sound.test(soundOn, ttsOn);
                        else sound.play(cue, text, soundOn, ttsOn);
                    }));
        } catch (JSONException broken) {
            // An unreadable saved event ends the activity; engine stays null, which onResume
            // checks before starting the tick.
            Toast.makeText(this, "本机赛程无法读取，请检查应用数据", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Runs at every launch and clears these keys, so the admin grant lives only under
        // ADMIN_GRANT.
        prefs.edit().remove("key").remove("auth.admin").apply();
        broadcast = new BroadcastName((NsdManager) getSystemService(NSD_SERVICE));
        // The first launch opens pairing; after showBoard has set "used", later launches go
        // straight to the board.
        if (prefs.getBoolean("used", false)) showBoard(); else pairScreen();
        bind();
    }

    /**
     * Builds the RemoteServer once, on a worker thread, because loading the identity runs off the
     * main thread. The result is handed back through main.post, where it is adopted or closed.
     */
    private void bind() {
        // Guards against a second server or a second worker while one is already running.
        if (server != null || preparing || isFinishing()) return;
        preparing = true;
        failed = false;
        new Thread(() -> {
            try {
                RemoteServer.Identity identity = TvIdentity.load(getApplicationContext());
                RemoteServer host = new RemoteServer(engine, identity, prefs.getString(ADMIN_GRANT, ""),
                        prefs.getString("auth.dealer", ""), new RemoteServer.Session() {
                    @Override public void save(String role, String value) { prefs.edit().putString(storageKey(role), value).apply(); }
                    @Override public String load(String role) { return prefs.getString(storageKey(role), ""); }
                    // Runs a FindTv search for up to 2200 ms and returns the first value it
                    // offers. The queue holds one value, so later offers are dropped. A timeout
                    // returns null, an interrupt returns an empty string, and the search is always
                    // stopped.
                    @Override public String rediscover(String pin, String ip) {
                        ArrayBlockingQueue<String> wait = new ArrayBlockingQueue<>(1);
                        FindTv find = new FindTv((NsdManager) getSystemService(NSD_SERVICE), pin, wait::offer);
                        try { return wait.poll(2200, TimeUnit.MILLISECONDS); }
                        catch (InterruptedException e) { Thread.currentThread().interrupt(); return ""; }
                        finally { find.stop(); }
                    }
                    @Override public void changed() {
                        // Server changes may come from any thread; redraw and re-advertise only on
                        // the main thread and only while visible.
                        main.post(() -> { if (visible) { drawBoard(); advertise(); } });
                    }
                }, 17689);
                main.post(() -> {
                    preparing = false;
                    // The activity may have finished, or switched to computer mode (page "store"),
                    // while the worker ran; the new server is then closed instead of kept.
                    if (isDestroyed() || isFinishing() || "store".equals(page)) {
                        host.close();
                        return;
                    }
                    // Loads the stored password verifier with false; the password editor passes
                    // true after a new enrollment.
                    host.configure(prefs.getString("verifier", ""), false);
                    server = host;
                    advertise();
                    // Pages drawn before the server existed showed placeholders, so they are
                    // rebuilt with the PIN and QR code.
                    if ("pair".equals(page)) pairScreen(); else if ("menu".equals(page)) menu();
                });
            } catch (Exception e) {
                main.post(() -> {
                    preparing = false;
                    failed = true;
                    // The error is shown as a toast unless the pair page is open, where pairScreen
                    // shows it itself; failed stops pairScreen from retrying on its own.
                    if (isDestroyed() || !"pair".equals(page)) toast("配对服务未启动，请打开配对页重试");
                    else pairScreen();
                });
            }
        }, "tavern-identity").start();
    }

    /**
     * Example: "admin" maps to ADMIN_GRANT and "dealer" to "auth.dealer", the key also read when
     * the server is built.
     */
    private static String storageKey(String role) {
        return "admin".equals(role) ? ADMIN_GRANT : "auth." + role;
    }

    /**
     * Publishes the room name, or the title when the room is blank, over NSD. An unchanged label
     * returns early, so frequent changed() calls do not re-register the service.
     */
    private void advertise() {
        if (server == null || broadcast == null) return;
        JSONObject view = state();
        String label = view.optString("room").trim();
        if (label.isEmpty()) label = view.optString("title", "电视大屏");
        if (label.equals(lastLabel)) return;
        lastLabel = label;
        // The old registration is stopped and a fresh BroadcastName is made for each new label.
        broadcast.stop();
        broadcast = new BroadcastName((NsdManager) getSystemService(NSD_SERVICE));
        broadcast.start(server, label);
    }

    /**
     * An admin password counts as set when a verifier string is stored.
     */
    private boolean protectedAdmin() { return !prefs.getString("verifier", "").isEmpty(); }

    /**
     * Appends to items, so a page must be built first; input is capped at 64 characters, and
     * saving is off so typed passwords are not restored with the instance state.
     */
    private EditText passBox(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint); input.setTextColor(WHITE); input.setHintTextColor(GRAY);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setSingleLine(true); input.setTextSize(18); input.setPadding(dp(12), dp(9), dp(12), dp(9));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        input.setSaveEnabled(false);
        items.addView(input, new LinearLayout.LayoutParams(FILL, WRAP));
        return input;
    }

    private void startHold() {
        // Starts only on a visible recovery page and only when hold.begin accepts the press; the
        // first tick draws the countdown at once.
        if (!visible || !"recovery".equals(page) || !hold.begin(SystemClock.elapsedRealtime())) return;
        recoveryTick.run();
    }

    /**
     * Ends or cancels a hold. Confirmation counts only if the page is still the visible recovery
     * page. Whatever the result, the countdown stops and the label is reset. A completed hold
     * opens the editor in reset mode, which asks for no old password.
     */
    private void endHold(boolean confirm) {
        boolean complete = hold.finish(SystemClock.elapsedRealtime(),
                confirm && visible && "recovery".equals(page));
        main.removeCallbacks(recoveryTick);
        if (recoveryButton != null) recoveryButton.setText("长按确认键 5 秒");
        if (complete) passwordEditor(true);
    }

    /**
     * Reset page for a forgotten password; holding the confirm key or a touch for the required
     * time is the only way into a reset without the old password.
     */
    private void recoveryMenu() {
        page("recovery");
        line("忘记管理员密码", 28, WHITE, 10);
        line("仅限门店负责人在本机操作。保存新密码后，已授权的管理员手机必须重新登录。",
                17, GRAY, 12);
        line("保留本桌赛事、人数、筹码、荷官授权及多屏连接。", 16, LIGHT, 10);
        button("取消并返回", this::menu).requestFocus();
        recoveryButton = button("长按确认键 5 秒", () -> toast("请持续按住确认键，看到提示后再松开"));
        // Consumes the center and enter keys. Auto-repeat downs, with a repeat count above 0, do
        // not restart the hold. A cancelled key-up counts as not confirmed.
        recoveryButton.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER
                    && code != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) startHold();
            if (event.getAction() == KeyEvent.ACTION_UP) endHold(!event.isCanceled());
            return true;
        });
        // Moving focus off the button cancels the hold.
        recoveryButton.setOnFocusChangeListener((v, focused) -> { if (!focused) endHold(false); });
        // Cancel, a second finger or a pointer outside the button's bounds cancels the hold; only
        // a single press released inside confirms it.
        recoveryButton.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1 || event.getX() < 0
                    || event.getY() < 0 || event.getX() >= v.getWidth() || event.getY() >= v.getHeight()) {
                endHold(false);
            } else if (action == MotionEvent.ACTION_DOWN) {
                startHold();
            } else if (action == MotionEvent.ACTION_UP) {
                endHold(true);
            }
            return true;
        });
    }

    private void passwordMenu() { passwordEditor(false); }

    /**
     * Password form shared by change, first set and recovery. The old password is asked only when
     * a verifier exists and this is not a recovery reset.
     */
    private void passwordEditor(boolean recovery) {
        page(recovery ? "reset-password" : "password");
        boolean hasOld = protectedAdmin() && !recovery;
        line(recovery ? "重置本机管理员密码" : (hasOld ? "修改管理员密码" : "设置管理员密码"),
                28, WHITE, 10);
        line("管理员应用自动发现同一局域网的电视。保存密码会撤销原管理员手机授权。",
                16, GRAY, 8);
        // Shows the first 8 characters of the server PIN in upper case; the PIN must have at least
        // 8 characters.
        line("本机编号   " + (server == null ? "准备中"
                : server.pin().substring(0, 8).toUpperCase(Locale.US)), 17, LIGHT, 8);
        EditText old = hasOld ? passBox("原密码") : null;
        EditText first = passBox("新密码，至少 8 位");
        EditText second = passBox("再次输入新密码");
        button(recovery ? "重置密码并撤销旧管理员授权" : "保存并启用密码连接", () -> {
            if (server == null || !visible) { toast("请等待本机服务启动后重试"); return; }
            // The old password is checked against the stored verifier before anything changes.
            if (old != null && !PassLogin.matches(prefs.getString("verifier", ""),
                    old.getText().toString())) { toast("原密码不正确"); return; }
            String value = first.getText().toString();
            if (!value.equals(second.getText().toString())) { toast("两次输入的密码不一致"); return; }
            try {
                // enrollment turns the password into a new verifier; a rejected password throws
                // IllegalArgumentException, whose message is shown.
                String next = PassLogin.enrollment(value);
                // Holds the server's monitor while the verifier is stored and applied. commit
                // writes synchronously, so a storage failure is known at once. The new password
                // still applies in memory, and the user is told it lasts only for this session.
                synchronized (server) {
                    boolean stored = prefs.edit().putString("verifier", next)
                            .remove(ADMIN_GRANT).remove("auth.admin").commit();
                    server.configure(next, true);
                    if (!stored) { toast("仅在当前会话生效，请检查电视存储并重试"); return; }
                }
                toast("已保存，请在管理员应用中选择此电视");
                menu();
            } catch (IllegalArgumentException e) { toast(e.getMessage()); }
        });
        if (hasOld) button("忘记管理员密码", this::recoveryMenu);
        button("取消", this::menu);
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /**
     * Immersive sticky full screen; it is reapplied on focus, resume and page changes because the
     * system can clear these flags.
     */
    private void fullscreen() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Losing window focus, for example to an overlay, cancels any recovery hold.
        if (focused) fullscreen(); else endHold(false);
    }

    @Override protected void onResume() { super.onResume();
        // A null engine means onCreate failed and called finish, so nothing starts.
        if (engine == null) return;
        visible = true;
        fullscreen();
        // Removing first keeps exactly one tick loop running.
        main.removeCallbacks(tick);
        main.post(tick);
    }

    @Override protected void onPause() {
        visible = false;
        endHold(false);
        main.removeCallbacks(tick);
        if (server != null) server.hideInvite();
        // Approval and password-reset pages are left on pause, so neither is still open when the
        // activity returns.
        if ("approve".equals(page) || "reset-password".equals(page)) showBoard();
        if (sound != null) sound.quiet();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (broadcast != null) broadcast.stop();
        if (server != null) server.close();
        main.removeCallbacks(tick);
        if (sound != null) sound.close();
        super.onDestroy();
    }

    /**
     * Turns the engine's checked JSONException into an unchecked one, so callers may assume a view
     * always exists.
     */
    private JSONObject state() {
        try { return engine.view(); } catch (JSONException broken) { throw new IllegalStateException(broken); }
    }

    /**
     * Before the server exists, a stored display grant means follower mode; afterwards the
     * server's connection state decides.
     */
    private boolean following() {
        return server == null ? !prefs.getString("auth.display", "").isEmpty()
                : server.connected("display");
    }

    /**
     * Paints the board in one of two modes. As a follower it applies the server's mirrored
     * snapshot. Otherwise it applies the local engine view. It does nothing while another page
     * covers the board.
     */
    private void drawBoard() {
        if (following()) {
            if (!"board".equals(page)) return;
            JSONObject remote = server == null ? null : server.mirrored();
            board.local = false;
            board.mirror = true;
            if (remote == null) {
                lastRemote = null;
                board.match = null;
                board.logo = null;
                board.notice = "正在等待主屏同步…";
                board.invalidate();
                return;
            }
            // The snapshot's secondOffsetMs is clamped to 0–999 and moves the second's start back:
            // an offset of 1500 becomes 999, and -5 becomes 0.
            long now = SystemClock.elapsedRealtime();
            if (remote != lastRemote) {
                try {
                    lastRemote = remote;
                    board.apply(new Match(remote), null, now - Math.max(0,
                            Math.min(999, remote.optInt("secondOffsetMs"))));
                } catch (JSONException broken) {
                    board.match = null;
                    board.notice = "同步数据异常";
                    board.invalidate();
                }
            } else board.invalidate();
            return;
        }
        // Leaving follower mode resets the board to local and clears the dedupe values, so the
        // local view is applied next.
        if (board.mirror) {
            board.local = true;
            board.mirror = false;
            lastRemote = null;
            drawnRevision = -1;
            lastSecond = -1;
        }
        JSONObject view = state();
        if (!"board".equals(page)) return;
        long revision = view.optLong("rev");
        long second = view.optLong("remaining");
        // Redraws only when the revision or remaining second changes; with a 250 ms tick, most
        // calls return here.
        if (revision == drawnRevision && second == lastSecond) return;
        drawnRevision = revision;
        lastSecond = second;
        try { board.apply(new Match(view), null, SystemClock.elapsedRealtime()); }
        catch (JSONException broken) { toast("无法加载当前赛程"); }
    }

    private void addAddress(Set<String> out, InetAddress address) {
        if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) return;
        byte[] raw = address.getAddress();
        if (address.isSiteLocalAddress() || address.isLinkLocalAddress() || raw[0] == 100 && (raw[1] & 192) == 64)
            out.add(address.getHostAddress());
    }

    /**
     * Collects candidate LAN addresses, first from the active network's link properties (API 23
     * and up), then from every interface that is up. The LinkedHashSet removes duplicates and
     * keeps the active network's addresses first. Errors are ignored. The current ip is kept while
     * it is still present; otherwise the first address, or an empty string, is chosen.
     */
    private void findNetwork() {
        nextCheck = SystemClock.elapsedRealtime() + 3500;
        Set<String> found = new LinkedHashSet<>();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
                if (properties != null) for (LinkAddress link : properties.getLinkAddresses())
                    addAddress(found, link.getAddress());
            }
        } catch (RuntimeException ignored) { }
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while (all != null && all.hasMoreElements()) {
                NetworkInterface item = all.nextElement();
                if (!item.isUp() || item.isLoopback()) continue;
                Enumeration<InetAddress> addresses = item.getInetAddresses();
                while (addresses.hasMoreElements()) addAddress(found, addresses.nextElement());
            }
        } catch (Exception ignored) { }
        interfaces = new ArrayList<>(found);
        if (!found.contains(ip)) ip = interfaces.isEmpty() ? "" : interfaces.get(0);
    }

    /**
     * Hides the pairing invite and drops countdown, so the tick no longer updates a label that is
     * off screen.
     */
    private void leavePair() {
        if (server != null) server.hideInvite();
        countdown = null;
    }

    private void showBoard() {
        leavePair();
        // Reaching the board once makes later launches skip the pairing page.
        prefs.edit().putBoolean("used", true).apply();
        page = "board";
        // Forces drawBoard to apply the view even if nothing changed since the last draw.
        drawnRevision = -1;
        setContentView(board);
        board.requestFocus();
        fullscreen();
        drawBoard();
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout box(int direction) {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(direction);
        layout.setGravity(Gravity.CENTER_VERTICAL); return layout;
    }
    private TextView line(String text, int size, int color, int top) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(color);
        if (size >= 24) view.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FILL, WRAP); params.topMargin = dp(top);
        items.addView(view, params); return view;
    }
    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(9)); return drawable;
    }
    private Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setTextSize(17);
        button.setAllCaps(false);
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_focused}, shape(LIGHT));
        state.addState(new int[]{android.R.attr.state_pressed}, shape(0xff90c879));
        state.addState(new int[0], shape(0xff214436));
        button.setBackground(state);
        button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, new int[0]},
                new int[]{0xff0c201a, WHITE}));
        button.setPadding(dp(12), dp(7), dp(12), dp(7)); button.setMinHeight(dp(44));
        button.setFocusable(true); button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FILL, WRAP); params.topMargin = dp(9);
        items.addView(button, params); return button;
    }

    /**
     * Replaces the content with a new scrolling page. It sets items, which line, button and
     * passBox append to, and returns the row that holds it. The approve page keeps the invite
     * alive; every other page hides it. Any hold is cancelled first.
     */
    private LinearLayout page(String id) {
        endHold(false);
        recoveryButton = null;
        if (!"approve".equals(id)) leavePair();
        page = id;
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff214b39, 0xff102c23, 0xff091a16}));
        LinearLayout outer = box(LinearLayout.HORIZONTAL); outer.setGravity(Gravity.CENTER);
        outer.setPadding(dp(38), dp(22), dp(38), dp(22));
        scroll.addView(outer, new FrameLayout.LayoutParams(FILL, WRAP));
        items = box(LinearLayout.VERTICAL);
        int available = getResources().getDisplayMetrics().widthPixels - dp(90);
        // Column width. On a 1920-pixel screen at density 2, available is 1740. The pair page with
        // a QR code gets min(880, 1020) = 880 so the code fits beside it; other pages get
        // min(1060, 1740) = 1060.
        int column = page.equals("pair") && !ip.isEmpty() && server != null
                ? Math.min(dp(440), (available - dp(20)) * 60 / 100) : Math.min(dp(530), available);
        outer.addView(items, new LinearLayout.LayoutParams(column, WRAP));
        setContentView(scroll);
        fullscreen();
        line("♠   德州酒馆     /     电视独立版  V2.7.0", 16, LIGHT, 0);
        return outer;
    }

    /**
     * Follower pairing is refused while the server cannot follow; the flag is stored before the
     * page is rebuilt.
     */
    private void openPair(boolean follow) {
        if (follow && server != null && !server.canFollow()) {
            toast("请先暂停计时，并移除本机已连接的副屏"); return;
        }
        displayPair = follow;
        pairScreen();
    }

    /**
     * Rebuilds the pair page from scratch; the tick calls it again when the address or the invite
     * changes.
     */
    private void pairScreen() {
        if (!failed) bind();
        findNetwork();
        LinearLayout right = page("pair");
        line(displayPair ? "加入多屏同步 · 副屏" : "荷官管理端配对", 30, WHITE, 10);
        if (ip.isEmpty() || server == null) {
            line(server == null ? (failed ? "连接服务启动失败，请刷新重试。" : "正在准备安全连接…")
                        : "请连接 Wi-Fi 或网线。取得局域网地址后，二维码会自动出现。",
                    17, GRAY, 16);
        } else {
            try {
                // Draws the 640×640 matrix one pixel per module into a bitmap.
                BitMatrix matrix = PairImage.generate(server, ip, 640, displayPair).dots;
                int[] pixels = new int[640 * 640];
                for (int y = 0; y < 640; y++) for (int x = 0; x < 640; x++)
                    pixels[y * 640 + x] = matrix.get(x, y) ? 0xff071c13 : 0xffffffff;
                ImageView image = new ImageView(this);
                image.setImageBitmap(Bitmap.createBitmap(pixels, 640, 640, Bitmap.Config.ARGB_8888));
                int screen = getResources().getDisplayMetrics().widthPixels;
                // Example: a 1920×1080 screen at density 2 gives min(610, 638, 924) = 610 pixels
                // per side.
                int side = Math.min(dp(305), Math.min((screen - dp(120)) * 38 / 100,
                        getResources().getDisplayMetrics().heightPixels - dp(78)));
                LinearLayout.LayoutParams qr = new LinearLayout.LayoutParams(side, side);
                qr.leftMargin = dp(32); right.addView(image, qr);
            } catch (Exception broken) { toast("二维码生成失败，请刷新重试"); }
            line(displayPair ? "在已连接主屏的荷官应用中，点「多屏 → 扫码添加副屏」。"
                        : "手机与电视连接同一局域网，用荷官应用扫码。",
                    17, WHITE, 10);
            line("核对手机和大屏上的号码后，用遥控器批准。", 15, GRAY, 9);
            countdown = line("正在等待手机", 16, LIGHT, 6);
            line(displayPair ? "本机仅同步显示，语音由主屏播放。"
                    : "管理员需在电视设置密码，再用管理员应用连接。", 14, GRAY, 6);
        }
        button("进入赛事大屏", this::showBoard).requestFocus();
        button(displayPair ? "改为荷官配对" : "加入多屏同步",
                () -> openPair(!displayPair));
        button("刷新二维码", () -> { failed = false; pairScreen(); });
        button(protectedAdmin() ? "修改管理员密码" : "设置管理员密码", this::passwordMenu);
        // Cycles through the found addresses: with three, index 2 wraps to 0.
        if (interfaces.size() > 1) button("切换网络地址", () -> {
            ip = interfaces.get((interfaces.indexOf(ip) + 1) % interfaces.size());
            pairScreen();
        });
        button("更多操作", this::menu);
    }

    /**
     * Shows a pending request for face-to-face checking; the number is split after three digits,
     * so "123456" reads "123  456". Reject gets focus, so a stray confirm press does not approve.
     */
    private void approval(RemoteServer.Request request) {
        shown = request;
        boolean display = "display".equals(request.role);
        page("approve");
        line(display ? "确认本机作为副屏？" : "确认绑定荷官手机？", 28, WHITE, 10);
        line("申请设备   " + request.model, 17, WHITE, 8);
        line("请当面核对应用显示的六位号码", 17, GRAY, 10);
        line(request.number.substring(0, 3) + "  " + request.number.substring(3),
                44, LIGHT, 0);
        countdown = line("未发起配对请拒绝", 16, GRAY, 6);
        if (display) {
            line("同步显示主屏的赛事和收款码。本机原有荷官授权会撤销，原赛事数据保留。",
                    16, 0xffffcb91, 6);
        } else if (server.connected(request.role)) {
            line("换绑新荷官手机将撤销原手机授权，并断开本组副屏。", 16, 0xffffcb91, 6);
        }
        Button reject = button("拒绝并关闭", () -> { server.decide(request, false); showBoard(); });
        reject.requestFocus();
        button("号码一致，批准绑定", () -> {
            // decide reports whether the request was still valid. After accepting display pairing,
            // local sound is silenced because the main screen plays it.
            boolean accepted = server.decide(request, true);
            if (accepted && display) sound.quiet();
            showBoard();
            toast(accepted ? display ? "已加入同步" : "手机授权成功" : "申请已失效");
        });
    }

    /**
     * Confirmation page; forget is called only after the second button, and the menu offers this
     * page only when a server exists.
     */
    private void revoke(String role) {
        page("revoke");
        line("撤销" + Wire.roleName(role) + "手机权限？", 26, WHITE, 12);
        line("admin".equals(role)
                ? "此手机下次需重新输入密码。要阻止知晓原密码的人连接，请修改管理员密码。"
                : "将断开本组副屏。下次使用此手机需重新扫码并由电视确认。",
                16, GRAY, 12);
        button("取消", this::menu).requestFocus();
        button("确认撤销", () -> {
            server.forget(role);
            toast("已撤销");
            menu();
        });
    }

    /**
     * Sends one engine command, tagged with a random request id and the instance and revision it
     * was based on. Any exception, such as a changed state, shows a toast and returns to the menu.
     */
    private void run(String operation) {
        try {
            JSONObject view = state();
            engine.command(new JSONObject().put("request", UUID.randomUUID().toString())
                    .put("instance", view.getString("instance")).put("rev", view.getLong("rev"))
                    .put("op", operation));
            showBoard();
        } catch (Exception stale) {
            toast("当前状态无法执行该操作，请重新查看"); menu();
        }
    }

    /**
     * Flips only the voice setting; the other audio fields are copied from the current view,
     * because the audio command sends them all.
     */
    private void toggleVoice() {
        try {
            JSONObject view = state();
            boolean next = !view.optBoolean("tts");
            engine.command(new JSONObject().put("request", UUID.randomUUID().toString())
                    .put("instance", view.getString("instance")).put("rev", view.getLong("rev"))
                    .put("op", "audio").put("sound", view.getBoolean("sound"))
                    .put("tts", next).put("ten", view.getBoolean("ten"))
                    .put("warn", view.getInt("warn")));
            toast(next ? "已开启内置中文播报" : "已关闭中文播报");
        } catch (Exception changed) {
            toast("声音设置已变化，请重试");
        }
        menu();
    }

    /**
     * Builds the menu from the current view. A follower gets only detach and password items. A
     * local host gets pairing, clock control, audio, revoke and mode-switch items, which depend on
     * phase and stage.
     */
    private void menu() {
        page("menu");
        JSONObject view = state();
        String phase = view.optString("phase");
        if (following()) {
            line("副屏管理   ·   " + (server == null ? "连接中"
                        : ScreenGroup.shortId(server.pin())), 23, WHITE, 7);
        } else {
            line(view.optString("title") + "  ·  " + Match.time(view.optLong("remaining")),
                    23, WHITE, 7);
        }
        button("返回赛事大屏", this::showBoard).requestFocus();
        if (following()) {
            line("本机为副屏   ·   " + (server != null && server.live()
                    ? "同步中" : "等待主屏重连"), 19, LIGHT, 8);
            line("主屏编号   " + ScreenGroup.shortId(
                    prefs.getString("auth.display", "00000000")), 17, GRAY, 6);
            button("退出同步，恢复本机大屏", () -> {
                page("detach");
                line("确认退出同步？", 28, WHITE, 10);
                line("恢复本机原赛事，不会中止主屏计时。", 16, GRAY, 8);
                button("取消", this::menu).requestFocus();
                button("确认退出同步", () -> {
                    // Without a server, the stored display grant is removed directly, which ends
                    // follower mode in following().
                    if (server != null) server.forget("display");
                    else prefs.edit().remove("auth.display").apply();
                    showBoard();
                });
            });
            button(protectedAdmin() ? "修改管理员密码" : "设置管理员密码",
                    this::passwordMenu);
            if (protectedAdmin()) button("忘记管理员密码", this::recoveryMenu);
            return;
        }
        button("荷官管理端配对", () -> openPair(false));
        button("加入多屏同步 · 作为副屏", () -> openPair(true));
        button((protectedAdmin() ? "修改" : "设置") + "管理员密码"
                + (server == null ? "" : "    ·    " + server.pin()
                        .substring(0, 8).toUpperCase(Locale.US)),
                this::passwordMenu);
        if (protectedAdmin()) button("忘记管理员密码", this::recoveryMenu);
        if (phase.equals("RUNNING")) button("暂停计时", () -> run("pause"));
        if (phase.equals("PAUSED") || phase.equals("WAITING")) button("开始 / 继续计时", () -> run("start"));
        // Next is offered while a later stage exists: pos 2 with 5 rows gives 3 < 5.
        if (view.optInt("pos") + 1 < view.optJSONArray("rows").length())
            button("切换到下一阶段", () -> run("next"));
        if (view.optInt("pos") > 0) button("返回上一阶段", () -> run("prev"));
        button(view.optBoolean("tts") ? "关闭中文播报" : "开启中文播报", this::toggleVoice);
        button("试听电视声音", () -> sound.test(true, true));
        if (server != null) for (String role : new String[]{"dealer", "admin"})
            if (server.connected(role)) button("撤销" + Wire.roleName(role) + "手机权限",
                    () -> revoke(role));
        button("使用原电脑联动模式", () -> {
            // A positive end value blocks the switch; the user is asked to pause first.
            if (state().optLong("end") > 0) { toast("请先暂停本机赛事"); return; }
            if (broadcast != null) broadcast.stop();
            if (server != null) { server.close(); server = null; }
            // Setting "store" before finishing makes a bind still in flight close its server
            // instead of keeping it.
            page = "store";
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        button("退出应用", this::finish);
    }

    @Override public void onBackPressed() { if ("board".equals(page)) menu(); else showBoard(); }

    /**
     * On the board, the center, enter and menu keys open the menu on the first press only; held
     * keys do not reopen it.
     */
    @Override public boolean onKeyDown(int key, KeyEvent event) {
        if ("board".equals(page) && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_MENU)) {
            if (event.getRepeatCount() == 0) menu();
            return true;
        }
        return super.onKeyDown(key, event);
    }
}
