/*
 * Drives one simulated TV running the app, with phone clients that reach it over loopback, through
 * dealer pairing, dealer and admin commands, admin password rules and revoking. A phone call that
 * blocks until the TV acts is started on another thread through meanwhile. finish then moves the
 * TV's time forward until that call returns, because the TV only acts while its time passes. ask
 * and dealer build on these two to leave a bound dealer phone, which most tests start from. Each
 * test gets a fresh TV from turnOn, and turnOff closes it.
 */
package cn.priveren.clock.tv;

import static cn.priveren.clock.tv.HostActivityTest.await;
import static cn.priveren.clock.tv.HostActivityTest.find;
import static cn.priveren.clock.tv.HostActivityTest.qr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The TV with the dealer and admin phones. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvScreen.QUALIFIERS, shadows = SpeakerShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhonesTest {
    /**
     * Phones connect to the TV on this host and port; ScreensTest reuses both.
     */
    static final String LOOPBACK = "127.0.0.1";
    static final int PORT = 17689;
    TvScreen tv;

    @Before public void turnOn() throws Exception {
        // The TV reports HostActivityTest.LAN as its address, and the lambda drops every line
        // handed to it.
        tv = new TvScreen(HostActivityTest.LAN, "", "", line -> { });
        tv.launch();
    }

    @After public void turnOff() throws Exception { tv.close(); }

    interface Call { JSONObject run() throws Exception; }

    /** Runs a phone call that waits on the TV while the TV keeps running. */
    static CompletableFuture<JSONObject> meanwhile(Call call) {
        return CompletableFuture.supplyAsync(() -> {
            // Checked failures are wrapped unchecked so the lambda fits supplyAsync; they come out
            // of finish as an ExecutionException.
            try { return call.run(); } catch (Exception failed) { throw new IllegalStateException(failed); }
        });
    }

    static JSONObject finish(TvScreen tv, CompletableFuture<JSONObject> call) throws Exception {
        // Gives the TV at most 500 steps of 20 ms, which is 10 seconds of its time, and stops
        // early once the call is done; the 1-second get then throws a TimeoutException if the call
        // still hangs.
        for (int i = 0; i < 500 && !call.isDone(); i++) tv.pass(20);
        return call.get(1, TimeUnit.SECONDS);
    }

    /** Scans the pairing code and asks; the TV shows the approval page. */
    static CompletableFuture<JSONObject> ask(TvScreen tv, PhoneApp phone) throws Exception {
        // Reading the code off the TV's QR screen gives the phone the ticket that pair presents.
        phone.ticket = qr(tv);
        CompletableFuture<JSONObject> reply = meanwhile(() -> phone.pair(LOOPBACK, PORT));
        // pair does not return until the TV decides, so the test waits here for the approval page
        // while that request is pending.
        await(tv, "确认绑定荷官手机？");
        return reply;
    }

    static PhoneApp dealer(TvScreen tv) throws Exception {
        PhoneApp phone = new PhoneApp(null, "Pixel 8");
        CompletableFuture<JSONObject> reply = ask(tv, phone);
        tv.click("号码一致，批准绑定");
        // Approval on the TV is not enough on its own: the reply must also say accepted.
        assertTrue(finish(tv, reply).optBoolean("accepted"));
        phone.state();
        return phone;
    }

    @Test public void dealerPairsByQrCodeAndApprovalOnTheTv() throws Exception {
        PhoneApp first = new PhoneApp(null, "Pixel 8");
        CompletableFuture<JSONObject> refused = ask(tv, first);
        // While the request is pending, the page names the asking device.
        String page = tv.show();
        assertTrue(page, page.contains("申请设备   Pixel 8"));
        // The check number shows its first three digits apart from the rest, with two spaces
        // between, so 123456 would read "123  456".
        await(tv, first.number.substring(0, 3) + "  " + first.number.substring(3));
        PhoneApp second = new PhoneApp(null, "Second");
        // A second phone that reuses the same ticket gets 409 while the first request still holds
        // it.
        second.ticket = first.ticket;
        assertEquals(409, second.pair(LOOPBACK, PORT).getInt("status"));
        tv.click("拒绝并关闭");
        // Refusing on the TV answers the waiting phone with 401, and the ticket is then used up,
        // so the second phone's new try gets 410.
        assertEquals(401, finish(tv, refused).getInt("status"));
        assertEquals(410, second.pair(LOOPBACK, PORT).getInt("status"));

        // OK opens the TV menu, and a new dealer pairing starts from there.
        tv.key("OK");
        tv.click("荷官管理端配对");
        PhoneApp phone = dealer(tv);
        assertEquals("dealer", phone.last.getString("controller_role"));
        tv.close();
        tv.launch();
        // After a restart the TV comes back to its board, not to pairing.
        assertEquals("> [board]\n", tv.show());
        JSONObject back = finish(tv, meanwhile(() -> {
            // The server may not be listening yet right after launch, so a failed connection is
            // retried every 100 ms, and the failure at i = 101 is rethrown; the reopen sends
            // phone.pin and no password.
            for (int i = 0; ; i++) try { return phone.open(LOOPBACK, PORT, phone.pin, "dealer", "", null); }
            catch (java.io.IOException notYet) { if (i > 100) throw notYet; Thread.sleep(100); }
        }));
        assertTrue(back.optBoolean("accepted"));
    }

    /**
     * Sends one command line, built by PhoneApp.body, as a control request.
     */
    private static JSONObject run(PhoneApp phone, String line) throws Exception { return phone.control(PhoneApp.body(line)); }

    @Test public void dealerPhoneRunsTheClock() throws Exception {
        PhoneApp phone = dealer(tv);
        BoardView board = find(tv.current().getWindow().getDecorView(), BoardView.class);
        // This revision goes stale once start runs, so the pause below that carries it is refused
        // with 409.
        long oldRev = phone.last.getLong("rev");
        run(phone, "start");
        tv.pass(300);
        assertEquals("RUNNING", board.match.state);
        assertEquals(409, run(phone, "pause rev=" + oldRev).getInt("status"));
        // Sending next twice with the same request id must return the same rev, so the repeat is
        // not applied a second time; one level up shows blinds of 200 / 400.
        long rev = run(phone, "next request=same").getLong("rev");
        assertEquals(rev, run(phone, "next request=same").getLong("rev"));
        tv.pass(300);
        assertEquals("200 / 400", board.match.blinds);
        // prev goes back to 100 / 200, and set seconds=90 runs last, so 90 seconds remain whatever
        // plus and minus did.
        for (String line : new String[]{"prev", "pause", "plus", "minus", "set seconds=90"}) run(phone, line);
        tv.pass(300);
        assertEquals("100 / 200", board.match.blinds);
        assertEquals("PAUSED", board.match.state);
        assertEquals(90, board.match.remaining);
        run(phone, "restart");
        run(phone, "reopen confirmed=true immediately=false");
        // test may answer with no status field, and optInt counts that as 200.
        assertEquals(200, run(phone, "test").optInt("status", 200));
        tv.pass(300);
        // After restart and reopen, the board shows 600 seconds left.
        assertEquals(600, board.match.remaining);
        // finish is refused to the dealer with 403; in the admin test the same command goes
        // through.
        assertEquals(403, run(phone, "finish").getInt("status"));
    }

    @Test public void tableAccountingAndPaymentCodeFromThePhone() throws Exception {
        PhoneApp phone = dealer(tv);
        BoardView board = find(tv.current().getWindow().getDecorView(), BoardView.class);
        // The 3 admitted, less one elimination and plus one re-entry, leave 3 players, as checked
        // below.
        run(phone, "admit count=3 paid=true confirmed=true");
        run(phone, "eliminate confirmed=true");
        run(phone, "reenter paid=true confirmed=true");
        run(phone, "rebuy paid=true confirmed=true");
        // Admitting without payment is rejected with 400.
        assertEquals(400, run(phone, "admit count=1 paid=false confirmed=true").getInt("status"));
        tv.pass(300);
        assertEquals("3", board.match.players);
        assertEquals(15, board.match.fishLeft);
        // The average stack is rounded and shown with a thousands comma.
        assertEquals("16,667", board.match.average);
        // Text that starts with the TAVERN3 ticket prefix is refused as a payment code, while an
        // ordinary code is stored.
        assertEquals(400, run(phone, "paySet code=TAVERN3|x confirmed=true").getInt("status"));
        run(phone, "paySet code=wxp://store-code confirmed=true");
        tv.pass(300);
        assertEquals("wxp://store-code", board.match.payCode);
        // Hiding the code empties what the board shows. Clearing it does the same, and once it is
        // cleared, showing it again is refused with 400.
        run(phone, "payShow show=false");
        tv.pass(300);
        assertEquals("", board.match.payCode);
        run(phone, "payShow show=true");
        run(phone, "payClear");
        tv.pass(300);
        assertEquals("", board.match.payCode);
        assertEquals(400, run(phone, "payShow show=true").getInt("status"));
    }

    /** Sets the admin password on the TV through the password page. */
    static void password(TvScreen tv, String old, String first, String second) throws Exception {
        // A null old password leaves the 原密码 field untouched, which is how the first password is
        // set.
        if (old != null) tv.type("原密码", old);
        tv.type("新密码", first);
        tv.type("再次输入", second);
        tv.click("保存并启用密码连接");
    }

    static JSONObject admin(String password) throws Exception {
        // Each call opens a fresh admin client with no pin, so only the password can admit it.
        return new PhoneApp(null, "Admin Pad").open(LOOPBACK, PORT, null, "admin", "", password);
    }

    @Test public void adminPasswordIsSetOnTheTvAndGuardsTheAdminPhone() throws Exception {
        // Waits for the board's image before opening the password page.
        await(tv, "[image]");
        tv.click("设置管理员密码");
        // Two entries that differ, and an entry under 8 characters, are each rejected with a toast
        // before a valid password is saved.
        password(tv, null, "sesame-1", "sesame-2");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        password(tv, null, "short", "short");
        assertEquals("管理员密码至少 8 位", ShadowToast.getTextOfLatestToast());
        password(tv, null, "sesame-1", "sesame-1");
        assertEquals("已保存，请在管理员应用中选择此电视", ShadowToast.getTextOfLatestToast());

        PhoneApp pad = new PhoneApp(null, "Admin Pad");
        assertTrue(pad.open(LOOPBACK, PORT, null, "admin", "", "sesame-1").optBoolean("accepted"));
        pad.state();
        // settings answers with the admin role, and each admin-only command in the loop replies
        // without a status field, which means it was accepted.
        assertEquals("admin", pad.control(PhoneApp.body("settings title=周末赛 store=本店 room=A1 auto=false")).getString("controller_role"));
        for (String line : new String[]{"defaultPlan", "jump index=2", "finish", "reset", "clearTable confirmed=true",
                "audio sound=true tts=false ten=true warn=60"})
            assertFalse(line, pad.control(PhoneApp.body(line)).has("status"));
        tv.key("BACK");
        BoardView board = find(tv.current().getWindow().getDecorView(), BoardView.class);
        tv.pass(300);
        assertEquals("周末赛", board.match.title);

        // Five wrong passwords each get 403; after them even the right password gets 429, so the
        // TV stops taking tries.
        for (int i = 0; i < 5; i++) assertEquals(403, admin("wrong-pass").getInt("status"));
        assertEquals(429, admin("sesame-1").getInt("status"));

        tv.key("OK");
        tv.click("修改管理员密码");
        password(tv, "not-it-at-all", "sesame-2", "sesame-2");
        assertEquals("原密码不正确", ShadowToast.getTextOfLatestToast());
        password(tv, "sesame-1", "sesame-2", "sesame-2");
        // Changing the password ends the pad's earlier session, which now gets 401.
        assertEquals(401, pad.state().getInt("status"));
    }

    @Test public void forgottenPasswordNeedsAFiveSecondHold() throws Exception {
        await(tv, "[image]");
        tv.click("设置管理员密码");
        password(tv, null, "sesame-1", "sesame-1");
        tv.click("忘记管理员密码");
        // A 2-second hold leaves the forgotten-password page in place, while 5.3 seconds passes
        // the 5-second hold.
        tv.hold("长按确认键 5 秒", 2);
        assertTrue(tv.show().contains("忘记管理员密码"));
        tv.hold("长按确认键 5 秒", 5.3);
        String page = tv.show();
        // The reset page asks only for a new password, with no field for the old one.
        assertTrue(page, page.contains("重置本机管理员密码"));
        assertFalse(page.contains("原密码"));
    }

    @Test public void revokingOnTheTvCutsThePhoneOff() throws Exception {
        PhoneApp phone = dealer(tv);
        tv.key("OK");
        tv.click("撤销荷官手机权限");
        tv.click("确认撤销");
        // Revoking from the TV menu makes the dealer's next state call fail with 401.
        assertEquals(401, phone.state().getInt("status"));
    }
}
