/*
 * Drives HostActivity through TvScreen the way a person with a remote would: clicking items by
 * their label, pressing keys and letting simulated time pass. The tests then check the page text
 * that show returns, the pairing ticket decoded from the QR bitmap, the texts BoardView draws, the
 * clock's state and how many bytes the speaker played. MainActivityTest reuses the static helpers
 * await, find and listen. Each test starts from a TV launched in turnOn, and turnOff closes it.
 */
package cn.priveren.clock.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The TV alone, driven through its remote as a person does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TvScreen.QUALIFIERS, shadows = SpeakerShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostActivityTest {
    /**
     * A private 192.168/16 address, so the ticket's host passes Wire.privateIP; the QR test
     * expects to find it in the ticket.
     */
    static final String LAN = "192.168.50.10";
    TvScreen tv;

    @Before public void turnOn() throws Exception {
        // The two empty strings leave out what MainActivityTest passes as the third argument, and
        // the last argument drops every line it receives.
        tv = new TvScreen(LAN, "", "", line -> { });
        tv.launch();
    }

    @After public void turnOff() throws Exception {
        tv.close();
    }

    /** Lets time pass until the page shows the text, for at most ten seconds. */
    static void await(TvScreen tv, String text) throws Exception {
        // 500 rounds of 20 make the ten seconds, and the loop ends as soon as the text shows. On
        // failure the assertion message is the whole page.
        for (int i = 0; i < 500 && !tv.show().contains(text); i++) tv.pass(20);
        assertTrue(tv.show(), tv.show().contains(text));
    }

    static HostActivity host(TvScreen tv) { return (HostActivity) tv.current(); }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match in child order, or null when none is found.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Reads the QR code that the pairing page shows. */
    static String qr(TvScreen tv) throws Exception {
        // Waits until the page lists an image before digging the ImageView out of the window's
        // decor view and reading its bitmap.
        await(tv, "[image]");
        ImageView image = find(tv.current().getWindow().getDecorView(), ImageView.class);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The pixels are copied row by row with the bitmap's width as stride, the layout
        // PhoneApp.decode receives with the width and height.
        return PhoneApp.decode(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    @Test public void firstLaunchPairsThenLaterLaunchesShowTheBoard() throws Exception {
        String ticket = qr(tv);
        // The dots of LAN are escaped for the regex. The ticket must read TAVERN3, the LAN host, a
        // 64-hex pin, dealer and a 48-hex invite, separated by bars.
        assertTrue(ticket, ticket.matches("TAVERN3\\|" + LAN.replace(".", "[.]") + "\\|[0-9a-f]{64}\\|dealer\\|[0-9a-f]{48}"));
        Wire.Ticket parsed = new Wire.Ticket(ticket, "dealer");
        tv.click("刷新二维码");
        // Refreshing issues a new invite, so the ticket decoded after the click must carry a
        // different one.
        assertFalse(parsed.invite.equals(new Wire.Ticket(qr(tv), "dealer").invite));
        tv.click("进入赛事大屏");
        assertEquals("> [board]\n", tv.show());
        // Closing and launching again must open straight on the board, so entering the board on
        // the first launch is remembered.
        tv.close();
        tv.launch();
        assertEquals("> [board]\n", tv.show());
    }

    @Test public void boardDrawsTheLocalClock() throws Exception {
        tv.click("进入赛事大屏");
        BoardView board = find(tv.current().getWindow().getDecorView(), BoardView.class);
        List<String> texts = new ArrayList<>();
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        // A Canvas whose drawText only records the string, so drawing the board collects every
        // text it would paint.
        board.draw(new Canvas(bitmap) {
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
        });
        String all = String.join("|", texts);
        // Each part is matched as a substring of all the texts joined with bars, so a part may sit
        // inside a longer drawn string.
        for (String part : new String[]{"常规锦标赛", "德州酒馆", "电视计时", "10:00", "100 / 200", "200 / 400", "0/9", "皇家同花顺", "10,000"})
            assertTrue(part + " in " + all, all.contains(part));
    }

    @Test public void remoteRunsTheClockFromTheMenu() throws Exception {
        tv.click("进入赛事大屏");
        tv.key("OK");
        await(tv, "[开始 / 继续计时]");
        // At the first level, before any change, the menu has no item for going back a level.
        assertFalse(tv.show().contains("返回上一阶段"));
        tv.click("开始 / 继续计时");
        BoardView board = find(tv.current().getWindow().getDecorView(), BoardView.class);
        assertEquals("RUNNING", board.match.state);
        tv.key("OK");
        tv.click("暂停计时");
        assertEquals("PAUSED", board.match.state);
        // MENU opens the same menu that OK does, as the next click shows.
        tv.key("MENU");
        tv.click("切换到下一阶段");
        assertEquals("200 / 400", board.match.blinds);
        tv.key("OK");
        tv.click("返回上一阶段");
        assertEquals("100 / 200", board.match.blinds);
        tv.key("OK");
        // BACK closes the menu and leaves only the board on the page.
        tv.key("BACK");
        assertEquals("> [board]\n", tv.show());
        tv.key("OK");
        tv.click("退出应用");
        assertNull(tv.current());
    }

    /** Lets time pass until the speaker has played and then been quiet for half a second; gives the bytes played. */
    static long listen(TvScreen tv) throws Exception {
        long total = 0, more;
        // Waits up to 300 rounds of 20 for the first bytes. The sum is taken inside the condition,
        // so bytes heard in a round are kept.
        for (int i = 0; i < 300 && (total += tv.heard()) == 0; i++) tv.pass(20);
        // Keeps passing half-seconds until one plays nothing, so total holds the whole cue and its
        // trailing silence ends the wait.
        do { tv.pass(500); more = tv.heard(); total += more; } while (more != 0);
        return total;
    }

    @Test public void cuesPlayChimesAndTheChineseVoice() throws Exception {
        // Twice the level chime's sample count. The assertions ask for more than that plus 2 ×
        // VoiceBank.RATE, so more than the chime alone must have played.
        int chime = 2 * Announcer.samples("level").length;
        tv.click("进入赛事大屏");
        tv.key("OK");
        tv.click("开始 / 继续计时");
        assertTrue(listen(tv) > chime + 2 * VoiceBank.RATE);
        tv.key("OK");
        tv.click("关闭中文播报");
        assertEquals("已关闭中文播报", ShadowToast.getTextOfLatestToast());
        tv.click("试听电视声音");
        long test = listen(tv);
        // Even with the Chinese voice turned off, the trial still plays more than the chime plus 2
        // × VoiceBank.RATE.
        assertTrue(test > chime + 2 * VoiceBank.RATE);
        tv.key("OK");
        // The menu item has flipped and now offers to turn the voice back on.
        assertTrue(tv.show().contains("[开启中文播报]"));
    }

    @Test public void computerModeOpensOnlyWhileTheClockIsPaused() throws Exception {
        tv.click("进入赛事大屏");
        tv.key("OK");
        tv.click("开始 / 继续计时");
        tv.key("OK");
        tv.click("使用原电脑联动模式");
        // While the clock runs, the switch is refused with this toast and the TV stays on
        // HostActivity.
        assertEquals("请先暂停本机赛事", ShadowToast.getTextOfLatestToast());
        assertTrue(tv.current() instanceof HostActivity);
        tv.click("暂停计时");
        tv.key("OK");
        tv.click("使用原电脑联动模式");
        assertNotNull(tv.current());
        // Once paused, the same item leaves HostActivity for MainActivity.
        assertTrue(tv.current() instanceof MainActivity);
    }
}
