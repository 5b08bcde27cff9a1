/*
 * Tests mirroring between two TVs. The simulated TV on PhonesTest.PORT acts as the follower
 * screen, and an in-process RemoteServer on MAIN_PORT, with its own Tournament and identity, acts
 * as the main TV. A dealer phone pairs with the main server in join, then adds the simulated TV by
 * its display code in add. The tests read the phone's view of the screens and the follower's
 * BoardView while moving TV time forward. The main server's Session keeps what it saves in the
 * saved map, so that data survives closing and restarting the server within a test.
 */
package cn.priveren.clock.tv;

import static cn.priveren.clock.tv.HostActivityTest.await;
import static cn.priveren.clock.tv.HostActivityTest.find;
import static cn.priveren.clock.tv.HostActivityTest.qr;
import static cn.priveren.clock.tv.PhonesTest.LOOPBACK;
import static cn.priveren.clock.tv.PhonesTest.finish;
import static cn.priveren.clock.tv.PhonesTest.meanwhile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Two TVs: the second is the app under the TV stand-in on port 17689; the main one is the app's
 * RemoteServer on a port of its own, whose Session maps the second TV's LAN address to loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvScreen.QUALIFIERS, shadows = SpeakerShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    static final int MAIN_PORT = 17700;
    TvScreen tv;
    RemoteServer main;
    RemoteServer.Identity identity;
    Tournament clock;
    /**
     * Lives as long as the test instance, so a restarted main server loads what the closed one
     * saved; the NSD test edits it to move the screen.
     */
    final Map<String, String> saved = new ConcurrentHashMap<>();
    NsdManager nsd;

    final RemoteServer.Session session = new RemoteServer.Session() {
        @Override public String load(String role) { return saved.getOrDefault(role, ""); }
        @Override public void save(String role, String value) { saved.put(role, value); }
        // Only HostActivityTest.LAN reaches the simulated TV; any other host maps to loopback port
        // 9, where the test runs nothing, so such a screen stays out of reach until it is
        // rediscovered.
        @Override public InetSocketAddress endpoint(String host, String pin) {
            return new InetSocketAddress(LOOPBACK, HostActivityTest.LAN.equals(host) ? PhonesTest.PORT : 9);
        }
        @Override public String rediscover(String pin, String ip) {
            // Waits up to 2.2 seconds for FindTv's first result. poll gives null on timeout, an
            // interrupt gives "", and the finally block stops the finder on every path.
            ArrayBlockingQueue<String> wait = new ArrayBlockingQueue<>(1);
            FindTv find = new FindTv(nsd, pin, wait::offer);
            try { return wait.poll(2200, TimeUnit.MILLISECONDS); }
            catch (InterruptedException e) { return ""; }
            finally { find.stop(); }
        }
        @Override public void changed() { }
    };

    @Before public void turnOn() throws Exception {
        tv = new TvScreen(HostActivityTest.LAN, "", "", line -> { });
        tv.launch();
        nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        // The main TV's clock runs on wall time, with lambdas that discard everything they are
        // given.
        clock = new Tournament(null, System::currentTimeMillis, json -> { }, (kind, text, sound, tts) -> { });
        // Needs a provider named AndroidKeyStore to be registered by now; the key and its
        // certificate come back under the alias main.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(new KeyPairGeneratorSpec.Builder(RuntimeEnvironment.getApplication()).setAlias("main")
                .setSubject(new X500Principal("CN=Main TV")).setSerialNumber(BigInteger.TEN)
                .setStartDate(new Date(946684800000L)).setEndDate(new Date(4102444800000L)).build());
        KeyPair pair = generator.generateKeyPair();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        identity = new RemoteServer.Identity(pair.getPrivate(), (X509Certificate) store.getCertificate("main"));
        // The dealer is empty here; restarts later pass the bound phone's device instead.
        main = start("");
    }

    /** The main TV's server; a restart waits up to 3 seconds for the closed one's port to come free. */
    private RemoteServer start(String dealer) throws Exception {
        // Retries every 50 ms while the port is still taken, and rethrows the BindException once 3
        // seconds have passed.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3); ; Thread.sleep(50)) {
            try { return new RemoteServer(clock, identity, "", dealer, session, MAIN_PORT); }
            catch (BindException taken) { if (System.nanoTime() > end) throw taken; }
        }
    }

    @After public void turnOff() throws Exception {
        main.close();
        tv.close();
    }

    /** The main TV's screen list as its dealer phone sees it. */
    static JSONArray outputs(PhoneApp phone) throws Exception {
        return phone.state().getJSONObject("screens").getJSONArray("outputs");
    }

    /** Lets time pass until the main TV lists its first screen in that phase. */
    void awaitPhase(PhoneApp phone, String phase) throws Exception {
        // Takes up to 500 steps of 20 ms. Each check sends fresh state requests, and an empty list
        // counts as not there yet.
        for (int i = 0; i < 500 && (outputs(phone).length() == 0 || !phase.equals(outputs(phone).getJSONObject(0).getString("phase"))); i++)
            tv.pass(20);
        assertEquals(phase, outputs(phone).getJSONObject(0).getString("phase"));
    }

    /** The dealer phone binds to the main TV, and adds the second TV as its screen. */
    PhoneApp join() throws Exception {
        PhoneApp phone = new PhoneApp(null, "Pixel 8");
        // The invite is made on the main server directly, as if read from its QR code.
        phone.ticket = main.newInvite("192.168.50.11", false);
        CompletableFuture<JSONObject> pairing = meanwhile(() -> phone.pair(LOOPBACK, MAIN_PORT));
        while (main.pending() == null) Thread.sleep(20);
        main.decide(main.pending(), true);
        assertTrue(finish(tv, pairing).optBoolean("accepted"));
        // The simulated TV leaves its start page for the board, and add begins from that board's
        // menu.
        tv.click("进入赛事大屏");
        add(phone);
        return phone;
    }

    /** From the second TV's board: its display code, added by the phone and approved on the TV. */
    void add(PhoneApp phone) throws Exception {
        tv.key("OK");
        tv.click("加入多屏同步 · 作为副屏");
        // The follower's code comes from its QR screen and goes to the main server in an addScreen
        // command; no status field means the command was accepted.
        String ticket = qr(tv);
        phone.state();
        assertFalse(phone.control(new JSONObject().put("op", "addScreen").put("ticket", ticket)).has("status"));
        await(tv, "确认本机作为副屏？");
        awaitPhase(phone, "approval");
        String number = outputs(phone).getJSONObject(0).getString("number");
        // The phone sees the same check number that the TV shows, split after three digits by two
        // spaces.
        assertTrue(tv.show().contains(number.substring(0, 3) + "  " + number.substring(3)));
        tv.click("号码一致，批准绑定");
        awaitPhase(phone, "online");
    }

    /**
     * Looks the board up again on every call, because the current activity changes after a
     * restart.
     */
    BoardView board() { return find(tv.current().getWindow().getDecorView(), BoardView.class); }

    /** Lets time pass until the second TV's board shows that state. */
    void awaitBoard(String state) throws Exception {
        for (int i = 0; i < 500 && (board().match == null || !state.equals(board().match.state)); i++) tv.pass(20);
        // If no match ever arrived, the failure message shows the board's notice instead of a
        // state.
        assertEquals(state, board().match == null ? board().notice : board().match.state);
    }

    @Test public void secondTvJoinsAndMirrorsTheMainOne() throws Exception {
        PhoneApp phone = join();
        // Right after join the follower is in mirror mode, and commands sent to the main TV reach
        // it: both start and the payment code show up on it.
        assertTrue(board().mirror);
        phone.control(PhoneApp.body("start"));
        phone.control(PhoneApp.body("paySet code=wxp://main-store confirmed=true"));
        awaitBoard("RUNNING");
        tv.pass(1000);
        assertEquals("wxp://main-store", board().match.payCode);
        assertTrue(outputs(phone).getJSONObject(0).getString("name").startsWith("电视 "));
    }

    @Test public void mirroringEndsFromEitherSide() throws Exception {
        PhoneApp phone = join();
        phone.state();
        // First way to end mirroring: the phone removes the screen by its pin, so the follower's
        // mirror flag drops and the list empties.
        phone.control(new JSONObject().put("op", "removeScreen").put("target", outputs(phone).getJSONObject(0).getString("pin")).put("confirmed", true));
        for (int i = 0; i < 300 && board().mirror; i++) tv.pass(20);
        assertFalse(board().mirror);
        assertEquals(0, outputs(phone).length());

        add(phone);
        // Second way: leaving from the follower's own menu, after which the phone's screen message
        // ends with 已退出同步.
        tv.key("OK");
        tv.click("退出同步，恢复本机大屏");
        tv.click("确认退出同步");
        for (int i = 0; i < 300 && outputs(phone).length() > 0; i++) tv.pass(20);
        assertTrue(phone.state().getJSONObject("screens").getString("message").endsWith("已退出同步"));

        add(phone);
        // Third way: an admin client of the follower, once its password is set, sends leaveScreen.
        tv.key("OK");
        tv.click("设置管理员密码");
        PhonesTest.password(tv, null, "sesame-2", "sesame-2");
        PhoneApp follower = new PhoneApp(null, "Admin Pad");
        follower.open(LOOPBACK, PhonesTest.PORT, null, "admin", "", "sesame-2");
        assertFalse(follower.control(new JSONObject().put("op", "leaveScreen").put("confirmed", true)).has("status"));
        for (int i = 0; i < 300 && outputs(phone).length() > 0; i++) tv.pass(20);
        tv.key("BACK");
        assertFalse(board().mirror);

        main.configure(PassLogin.enrollment("sesame-1"), false);
        PhoneApp admin = new PhoneApp(null, "Admin Pad");
        admin.open(LOOPBACK, MAIN_PORT, null, "admin", "", "sesame-1");
        admin.state();
        // Once the main server has an admin password, leaveScreen sent to the main TV itself is
        // refused with 400, while kickDealer cuts the dealer phone off with 401.
        assertEquals(400, admin.control(new JSONObject().put("op", "leaveScreen").put("confirmed", true)).getInt("status"));
        admin.state();
        assertFalse(admin.control(new JSONObject().put("op", "kickDealer").put("confirmed", true)).has("status"));
        assertEquals(401, phone.state().getInt("status"));
    }

    @Test public void savedScreensComeBackAfterARestart() throws Exception {
        PhoneApp phone = join();
        main.close();
        tv.close();
        tv.launch();
        // With both sides down, the relaunched follower shows a notice while it waits for its main
        // screen.
        assertEquals("正在等待主屏同步…", board().notice);
        // The restarted server gets the dealer's device and reads its screen list from saved, so
        // the follower mirrors again once the clock starts.
        main = start(phone.device);
        phone.open(LOOPBACK, MAIN_PORT, phone.pin, "dealer", "", null);
        phone.control(PhoneApp.body("start"));
        awaitBoard("RUNNING");
        assertTrue(board().mirror);
    }

    @Test public void nsdAdvertisesTheTvAndFindsAMovedScreen() throws Exception {
        PhoneApp phone = join();
        String pin = outputs(phone).getJSONObject(0).getString("pin");
        NsdServiceInfo advertised = new NsdServiceInfo();
        advertised.setServiceName(Wire.service(pin));
        advertised.setServiceType("_tavclock._tcp.");
        // The lookup key needs the same name, Wire.service of the pin, and the same type that the
        // follower registered with.
        NsdServiceInfo info = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(advertised));
        // The advertisement carries the pin as the cert attribute, along with the app version and
        // the simulated TV's port.
        assertEquals(pin, new String(info.getAttributes().get("cert"), StandardCharsets.UTF_8));
        assertEquals("2.7.0", new String(info.getAttributes().get("app"), StandardCharsets.UTF_8));
        assertEquals(PhonesTest.PORT, info.getPort());

        main.close();
        // The saved screen is moved to another address, which endpoint sends to port 9, so the
        // restarted server cannot reach it and has to rediscover it.
        saved.put("screens", saved.get("screens").replace(HostActivityTest.LAN, "192.168.50.99"));
        main = start(phone.device);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(Wire.service(pin));
        found.setServiceType("_tavclock._tcp.");
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setHost(InetAddress.getByName(HostActivityTest.LAN));
        resolved.setAttribute("cert", pin);
        // Plays NSD by hand until the server saves the LAN address again: each discovery listener
        // hears of the service, and each resolve listener gets it with the LAN host and the same
        // cert. The loop walks copies of the listener lists, so changes the callbacks make do not
        // disturb it.
        for (int i = 0; i < 500 && !saved.get("screens").contains(HostActivityTest.LAN); i++) {
            List<NsdManager.DiscoveryListener> looking = shadowOf(nsd).getDiscoveryListeners("_tavclock._tcp.");
            if (looking != null) for (NsdManager.DiscoveryListener listener : new ArrayList<>(looking)) listener.onServiceFound(found);
            List<NsdManager.ResolveListener> asked = shadowOf(nsd).getResolveListeners(found);
            if (asked != null) for (NsdManager.ResolveListener listener : new ArrayList<>(asked)) listener.onServiceResolved(resolved);
            tv.pass(20);
        }
        assertTrue(saved.get("screens").contains(HostActivityTest.LAN));
        phone.open(LOOPBACK, MAIN_PORT, phone.pin, "dealer", "", null);
        // Back at the address it found, the screen comes online again.
        awaitPhase(phone, "online");
    }
}
