/*
 * Tests MainActivity, the computer-linked mode, against a StoreServer started with two events and
 * two accounts. Before each test the TV is launched, enters the board and switches mode through
 * its menu. TvScreen's third argument points STORE's address on port 17689 at the local store's
 * port. The tests cover login refusals, following an event's cues, blinds and logo, reconnecting
 * after the store stops, walking the menu, reopening a saved event and the offline demo. Events
 * are changed on the store directly while the TV polls by passing simulated time.
 */
package cn.priveren.clock.tv;

import static cn.priveren.clock.tv.HostActivityTest.await;
import static cn.priveren.clock.tv.HostActivityTest.find;
import static cn.priveren.clock.tv.HostActivityTest.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Computer-linked mode against the store computer stand-in, reached from the TV's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvScreen.QUALIFIERS, shadows = SpeakerShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    static final String STORE = "192.168.1.20";
    TvScreen tv;
    StoreServer store;

    @Before public void turnOn() throws Exception {
        // The accounts are name:password pairs. As the login test shows, screen is the viewer
        // account and boss is refused as not a viewer.
        store = new StoreServer(0, "本店", "screen:screen123", "boss:boss1234");
        store.resume();
        // watch opens the first event added, and the list numbers the second as #2.
        store.add("周五深夜赛");
        store.add("周六锦标赛");
        tv = new TvScreen(HostActivityTest.LAN, "", STORE + ":17689=127.0.0.1:" + store.port(), line -> { });
        tv.launch();
        tv.click("进入赛事大屏");
        computerMode();
    }

    @After public void turnOff() throws Exception {
        tv.close();
        store.stop();
    }

    private void computerMode() throws Exception {
        tv.key("OK");
        tv.click("使用原电脑联动模式");
        assertTrue(tv.current() instanceof MainActivity);
    }

    private void login(String host, String account, String password, String expect) throws Exception {
        tv.type("电脑 IP", host);
        tv.type("现场观众账号", account);
        tv.type("密码", password);
        tv.click("连接并选择赛事");
        // Each attempt waits up to ten seconds for its expected text, so a refusal message must
        // appear on the page.
        await(tv, expect);
    }

    private BoardView board() { return find(tv.current().getWindow().getDecorView(), BoardView.class); }

    /** Logs in as the viewer and opens the first event's board. */
    private void watch() throws Exception {
        login(STORE, "screen", "screen123", "选择赛事");
        await(tv, "[周五深夜赛");
        tv.click("周五深夜赛");
        // The board view can exist before any event data arrives, so the wait also needs match to
        // be set.
        for (int i = 0; i < 300 && (board() == null || board().match == null); i++) tv.pass(20);
        assertEquals("周五深夜赛", board().match.title);
    }

    @Test public void loginGivesEachRefusalItsMessage() throws Exception {
        login("8.8.8.8", "screen", "screen123", "请输入门店电脑的局域网 IPv4 地址");
        login(STORE, "", "screen123", "请填写现场观众账号和密码");
        login(STORE, "screen", "wrong", "账号或密码错误");
        // boss logs in with the right password but is refused because it is not the viewer
        // account.
        login(STORE, "boss", "boss1234", "请使用电脑端创建的「现场观众」账号");
        login(STORE, "screen", "screen123", "选择赛事");
        // The second event is listed as waiting to start, with the number 2 in its entry.
        await(tv, "[周六锦标赛    ·    待开赛    #2]");
    }

    @Test public void boardFollowsTheEventWithCuesAndLogo() throws Exception {
        Path logo = Files.createTempFile("logo", ".png");
        // Writes a 40×20 PNG so that the event has an image to serve as its logo.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(logo.toFile())) {
            android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The logo is set and the event started before watching, so the board opens on a running
        // event that already has a logo.
        store.events.get(1).logo = StoreServer.dataUrl(logo);
        store.operate(1, new JSONObject().put("op", "start"));
        watch();
        assertNotNull(board().logo);
        // A level change must play more than twice the level chime plus 2 × VoiceBank.RATE, the
        // same bound as the local clock's cue.
        int voice = 2 * Announcer.samples("level").length + 2 * VoiceBank.RATE;
        store.operate(1, new JSONObject().put("op", "next"));
        assertTrue(listen(tv) > voice);
        assertEquals("200 / 400", board().match.blinds);
        // Setting 62 seconds must bring a warning cue, measured as more than twice its samples
        // plus one VoiceBank.RATE.
        store.operate(1, new JSONObject().put("op", "set").put("seconds", 62));
        assertTrue(listen(tv) > 2 * Announcer.samples("warning").length + VoiceBank.RATE);
        store.operate(1, new JSONObject().put("op", "finish"));
        assertTrue(listen(tv) > 2 * Announcer.samples("end").length + VoiceBank.RATE);
        assertEquals("FINISHED", board().match.state);
    }

    @Test public void boardReconnectsAndLeavesAnArchivedEvent() throws Exception {
        watch();
        store.stop();
        // Waits up to six seconds for the board to mark itself offline once the store has stopped.
        for (int i = 0; i < 300 && !board().offline; i++) tv.pass(20);
        assertEquals("正在重连门店电脑…", board().notice);
        // Five more seconds without the store leave the board still offline.
        tv.pass(5000);
        assertTrue(board().offline);
        store.resume();
        // After the store resumes, up to ten seconds are allowed for the board to come back
        // online.
        for (int i = 0; i < 500 && board().offline; i++) tv.pass(20);
        assertFalse(board().offline);
        // Archiving the event on the store must send the TV back to choose an event, with this
        // message.
        store.events.get(1).archived = true;
        await(tv, "赛事已归档或大屏链接失效，请重新选择");
    }

    @Test public void menuWalksThePages() throws Exception {
        watch();
        tv.key("OK");
        tv.click("关闭本机声音");
        tv.key("OK");
        tv.click("切换赛事");
        await(tv, "[周六锦标赛");
        tv.key("BACK");
        assertNotNull(board());
        tv.key("OK");
        tv.click("重新连接");
        assertNotNull(board());
        tv.key("BACK");
        // The sound was turned off earlier, so the item now offers to turn it on.
        assertTrue(tv.show(), tv.show().contains("[开启本机声音]"));
        tv.click("更换门店 / 账号");
        await(tv, "连接门店电脑");
        tv.click("返回已连接的赛事");
        tv.key("OK");
        tv.click("忘记这台电视的连接");
        // Forgetting the connection empties the IP field, which then shows its hint text.
        assertTrue(tv.show().contains("<电脑 IP 地址，例如 192.168.1.20> \n"));
        tv.click("离线演示");
        tv.key("OK");
        tv.click("退出应用");
        assertNull(tv.current());
    }

    @Test public void savedEventOpensAtOnceWhenComputerModeStartsAgain() throws Exception {
        watch();
        tv.key("OK");
        tv.click("关闭本机声音");
        tv.key("OK");
        tv.click("退出应用");
        tv.launch();
        computerMode();
        // Opening computer mode again goes straight to the saved event's board without a login.
        assertEquals("> [board]\n", tv.show());
        for (int i = 0; i < 300 && board().match == null; i++) tv.pass(20);
        assertEquals("周五深夜赛", board().match.title);
        tv.key("OK");
        // The sound setting chosen before exiting is still off after the relaunch.
        assertTrue(tv.show().contains("[开启本机声音]"));
    }

    @Test public void offlineDemoShowsTheDemoBoard() throws Exception {
        tv.click("离线演示");
        // The demo board needs no store and carries its own event.
        assertTrue(board().demo);
        assertEquals("周末锦标赛", board().match.title);
    }
}
