/*
 * Draws a fixed 1920×1080 tournament clock board, scaled to fit the screen, from the Match last
 * passed to apply. apply swaps in the match, logo and sync time, rebuilds the payment matrix only
 * when its text changes, and requests a redraw. onDraw then works out the remaining time from the
 * realtime elapsed since that sync and paints the header, timer, blinds, progress bar, player
 * counts, chip legend and a right panel that shows either the payment code or the hand ranks.
 * Every helper shares one Paint, so each one sets the color, typeface or stroke it needs before
 * drawing.
 */
package cn.priveren.clock.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import com.google.zxing.common.BitMatrix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class BoardView extends View {
    static final int BG = 0xff0c201a;
    static final int PAPER = 0xfff5f8ed;
    static final int LIME = 0xffc7f490;
    static final int SOFT = 0xffaac4b7;
    static final int GOLD = 0xffffcb80;
    static final int LINE = 0xff365348;
    /**
     * HANDS and CARDS are parallel: row i of CARDS holds the five example cards drawn beside
     * HANDS[i], so both need ten entries in the same order.
     */
    private static final String[] HANDS = {"皇家同花顺", "同花顺", "四条", "葫芦", "同花", "顺子", "三条", "两对", "一对", "高牌"};
    private static final String[][] CARDS = {
            {"A♠", "K♠", "Q♠", "J♠", "10♠"}, {"9♥", "8♥", "7♥", "6♥", "5♥"},
            {"A♠", "A♥", "A♦", "A♣", "K♠"}, {"K♠", "K♥", "K♦", "8♣", "8♥"},
            {"A♦", "J♦", "8♦", "5♦", "2♦"}, {"9♠", "8♥", "7♦", "6♣", "5♠"},
            {"Q♠", "Q♥", "Q♦", "7♣", "2♥"}, {"J♠", "J♥", "6♦", "6♣", "3♠"},
            {"10♠", "10♥", "8♦", "5♣", "2♠"}, {"A♠", "J♥", "8♦", "5♣", "2♠"}};
    /**
     * Shared by all helpers; color, shader, antialias and text size carry over between calls, so
     * each caller sets what it relies on.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    final Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
    final Typeface normal = Typeface.create("sans-serif", Typeface.NORMAL);
    final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Centered at x 960 in canvas coordinates, which is the middle of the 1920-wide board; CLAMP
     * fills everything past the radius with BG.
     */
    final RadialGradient glow = new RadialGradient(960, 280, 1050, 0xff204c39, BG, Shader.TileMode.CLAMP);

    Match match;
    String notice = "";
    Bitmap logo;
    /**
     * elapsedRealtime value when the current match was applied; onDraw measures the data's age
     * from it.
     */
    long sync;
    /**
     * Together with shown, caches the formatted countdown, so Match.time runs only when the value
     * from m.left changes.
     */
    long lastSecond = -1;
    String shown = "";
    boolean mirror;
    boolean local;
    boolean demo;
    /**
     * Forces the lost state in onDraw until the next apply clears it.
     */
    boolean offline;
    private String paymentText = "";
    private BitMatrix payment;

    BoardView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(BG);
    }

    /**
     * next must be non-null because its payCode is read first. An empty payCode, or one that makes
     * Attendance.payment throw IllegalArgumentException, leaves payment null, and onDraw then
     * shows the hand ranks instead. An unchanged payCode keeps the matrix already built.
     */
    void apply(Match next, Bitmap image, long synced) {
        if (!paymentText.equals(next.payCode)) {
            paymentText = next.payCode;
            payment = null;
            if (!paymentText.isEmpty()) {
                try { payment = Attendance.payment(paymentText); } catch (IllegalArgumentException ignore) {}
            }
        }
        match = next;
        logo = image;
        sync = synced;
        offline = false;
        notice = "";
        invalidate();
    }

    /**
     * y is the vertical center of the text, not its baseline, and max is the widest it may draw. A
     * null or empty string draws nothing.
     */
    private void text(Canvas c, String s, float x, float y, float size, float max, int color, boolean b, Paint.Align a) {
        if (s == null || s.isEmpty()) return;
        paint.setColor(color);
        paint.setTypeface(b ? bold : normal);
        paint.setTextAlign(a);
        paint.setTextSize(size);
        float w = paint.measureText(s);
        if (w > max) {
            // 先缩字号，仍放不下才截断。
            paint.setTextSize(Math.max(size * .56f, size * max / w));
            if (paint.measureText(s) > max) {
                // breakText, measured at the reduced size, counts how many characters fit in max
                // minus the width of the ellipsis.
                s = s.substring(0, paint.breakText(s, true, max - paint.measureText("…"), null)) + "…";
            }
        }
        // ascent is negative and descent positive, so shifting by half their sum places the middle
        // of the glyph box on y.
        float base = y - (paint.ascent() + paint.descent()) * .5f;
        c.drawText(s, x, base, paint);
    }

    private void center(Canvas c, String s, float x, float y, float size, float max, int color, boolean b) {
        text(c, s, x, y, size, max, color, b, Paint.Align.CENTER);
    }

    private void line(Canvas c, float x1, float y1, float x2, float y2) {
        paint.setColor(LINE);
        paint.setStrokeWidth(2);
        c.drawLine(x1, y1, x2, y2, paint);
    }

    private void rect(Canvas c, float l, float t, float r, float b, float round, int color) {
        paint.setColor(color);
        c.drawRoundRect(l, t, r, b, round, round, paint);
    }

    /**
     * Ten rows 56 apart from y 287 end at 791, inside the panel's bottom edge at 843. Five 62-wide
     * cards at a 70 pitch from 1438 end at 1780, inside 1820.
     */
    private void handRanks(Canvas c) {
        rect(c, 1160, 183, 1820, 843, 22, 0xff163329);
        text(c, "德州牌型", 1190, 224, 39, 350, PAPER, true, Paint.Align.LEFT);
        text(c, "从大到小", 1786, 224, 26, 185, SOFT, false, Paint.Align.RIGHT);
        for (int i = 0; i < HANDS.length; i++) {
            float y = 287 + i * 56;
            text(c, String.valueOf(i + 1), 1190, y, 25, 43, LIME, true, Paint.Align.LEFT);
            text(c, HANDS[i], 1240, y, 31, 196, PAPER, true, Paint.Align.LEFT);
            for (int j = 0; j < 5; j++) {
                float x = 1438 + j * 70;
                String card = CARDS[i][j];
                rect(c, x, y - 20, x + 62, y + 20, 6, 0xfff3f0e7);
                center(c, card, x + 31, y, 25, 57, card.endsWith("♥") || card.endsWith("♦") ? 0xffa22d36 : 0xff17281e, true);
            }
        }
    }

    /**
     * Called only while payment is non-null. The matrix fills a 470-pixel white square at (1255,
     * 280), and each module is 470/n wide; for example, n = 47 gives 10 pixels.
     */
    private void collection(Canvas c, Match m) {
        rect(c, 1160, 183, 1820, 843, 22, 0xff163329);
        center(c, "扫码付款", 1490, 235, 39, 572, PAPER, true);
        int n = payment.getWidth();
        float cell = 470f / n;
        // Without antialiasing, fractional module edges do not blend into grey seams between
        // neighbouring cells. It is switched back on afterwards for the text.
        paint.setAntiAlias(false);
        paint.setColor(0xffffffff);
        c.drawRect(1255, 280, 1725, 750, paint);
        paint.setColor(0xff000000);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                if (payment.get(x, y)) {
                    c.drawRect(1255 + x * cell, 280 + y * cell, 1255 + (x + 1) * cell, 280 + (y + 1) * cell, paint);
                }
            }
        }
        paint.setAntiAlias(true);
        center(c, "请核对收款方，付款后联系工作人员", 1490, 797, 27, 615, GOLD, false);
    }

    /**
     * Each chip gets its position from ChipGuide.Slot. The disc is drawn inside a canvas scale
     * around its center, so the whole chip shrinks as one, while the labels are placed outside the
     * scale. Color.parseColor throws on a malformed color, which the #RRGGBB check in
     * ChipGuide.validate rules out for arrays it produced.
     */
    private void chipLegend(Canvas c, Match m) {
        line(c, 100, 871, 1820, 871);
        text(c, "筹码面额", 100, 953, 33, 178, SOFT, true, Paint.Align.LEFT);
        for (int i = 0; i < m.chipGuide.length(); i++) {
            JSONObject chip = m.chipGuide.optJSONObject(i);
            ChipGuide.Slot slot = new ChipGuide.Slot(m.chipGuide.length(), i);
            float cx = slot.x;
            float cy = slot.y;
            c.save();
            c.scale(slot.scale, slot.scale, cx, cy);
            rect(c, cx - 37, cy - 37, cx + 37, cy + 37, 37, 0xffdce5dd);
            int color = Color.parseColor(chip.optString("color"));
            rect(c, cx - 34, cy - 34, cx + 34, cy + 34, 34, color);
            // 镶边：八段较深的同色花纹。
            paint.setColor(Color.rgb(Color.red(color) * 3 / 5, Color.green(color) * 3 / 5, Color.blue(color) * 3 / 5));
            for (int k = 0; k < 8; k++) {
                // Eight 18° wedges start every 45°. Their inner parts are later covered by the
                // discs of radius 24 and 21, which leaves only a striped ring.
                c.drawArc(cx - 32, cy - 32, cx + 32, cy + 32, k * 45, 18, true, paint);
            }
            rect(c, cx - 24, cy - 24, cx + 24, cy + 24, 24, 0xffedece1);
            rect(c, cx - 21, cy - 21, cx + 21, cy + 21, 21, color);
            c.restore();
            float tx = cx + slot.scale * 52f;
            // Above six chips Slot uses two rows, so the labels get smaller sizes and tighter
            // offsets.
            boolean crowded = m.chipGuide.length() > 6;
            String name = chip.optString("name");
            text(c, name, tx, cy - (crowded ? 18 : 24), crowded ? 23 : 26,
                    slot.textWidth, SOFT, false, Paint.Align.LEFT);
            text(c, Match.num(chip.optInt("value")), tx, cy + (crowded ? 13 : 18),
                    crowded ? 31 : 38, slot.textWidth, PAPER, true, Paint.Align.LEFT);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // 画布固定 1920×1080，整体等比缩放并居中到当前屏幕。
        float scale = Math.min(getWidth() / 1920f, getHeight() / 1080f);
        c.save();
        c.translate((getWidth() - 1920f * scale) / 2f, (getHeight() - 1080f * scale) / 2f);
        c.scale(scale, scale);
        paint.setShader(glow);
        c.drawRect(0, 0, 1920, 1080, paint);
        paint.setShader(null);
        Match m = match;
        // With no match yet, only a splash is drawn. restore must run before the early return to
        // balance the save.
        if (m == null) {
            center(c, "♠", 960, 390, 128, 300, LIME, true);
            center(c, notice.isEmpty() ? "正在连接门店…" : notice, 960, 548, 53, 1620, PAPER, true);
            center(c, "按确定键打开连接菜单", 960, 668, 32, 1300, SOFT, false);
            c.restore();
            return;
        }
        // 实时同步超过 7 秒未更新即视为断线，计时停在第 7 秒处。
        long age = SystemClock.elapsedRealtime() - sync;
        boolean lost = offline || (!demo && !local && age > 7000);
        long left = m.left(lost ? Math.min(age, 7000) : age);
        if (lastSecond != left) { shown = Match.time(left); lastSecond = left; }
        // A warning shows only on a timed match with a positive threshold, once left has dropped
        // to that threshold, and never while lost.
        boolean warn = m.timed && left <= m.warning && m.warning > 0 && !lost;
        if (logo != null) {
            // Fits the logo inside 84×74, keeping its aspect ratio. A 200×100 image gets min(0.42,
            // 0.74) = 0.42 and is drawn 84×42, centered at (136, 99).
            float s = Math.min(84f / logo.getWidth(), 74f / logo.getHeight());
            float w = logo.getWidth() * s;
            float h = logo.getHeight() * s;
            paint.setFilterBitmap(true);
            c.drawBitmap(logo, null, new RectF(136 - w / 2, 99 - h / 2, 136 + w / 2, 99 + h / 2), paint);
        } else {
            rect(c, 100, 62, 174, 136, 18, LIME);
            center(c, "♠", 137, 98, 61, 68, BG, true);
        }
        text(c, m.store, 195, 98, 39, 386, PAPER, true, Paint.Align.LEFT);
        center(c, m.title, 960, 99, 54, 763, PAPER, true);
        text(c, clock.format(new Date()), 1818, 98, 41, 161, PAPER, true, Paint.Align.RIGHT);
        // Precedence is mirror, then local, then demo, and only then the live or lost state.
        String state = mirror ? "副屏同步" : local ? "电视计时" : demo ? "演示模式" :
                (lost ? "连接中断" : "实时同步");
        text(c, state, 1640, 98, 28, 216, lost || demo ? GOLD : LIME, false, Paint.Align.RIGHT);
        line(c, 100, 163, 1820, 163);
        if (payment != null) collection(c, m); else handRanks(c);
        rect(c, 326, 204, 896, 264, 30, 0xff264b3c);
        center(c, m.stage + "  ·  " + m.status(), 611, 234, 39, 535, !m.rest && m.timed ? LIME : GOLD, true);
        int time = lost ? SOFT : warn ? GOLD : PAPER;
        center(c, shown, 610, 384, 220, 960, time, true);
        // The lost text overrides everything. Otherwise a non-empty message wins, and failing that
        // the room is shown, followed by the tables when there are any.
        center(c, lost ? "连接中断，正在重连" : (m.message.isEmpty() ? m.room + (m.tables.isEmpty() ? "" : "  " + m.tables) : m.message), 611, 510, 27, 959, SOFT, false);
        rect(c, 100, 539, 1120, 547, 4, LINE);
        // Fraction of m.seconds still left, capped at 1. For example, 300 of 1200 gives 0.25,
        // which is a 255-pixel bar.
        float ratio = Math.min(1, (float) left / m.seconds);
        if (ratio > 0) rect(c, 100, 539, 100 + 1020 * ratio, 547, 4, (warn ? GOLD : LIME));
        center(c, "小盲 / 大盲", 355, 590, 30, 500, SOFT, false);
        center(c, m.blinds, 355, 649, 63, 500, PAPER, true);
        center(c, "基础前注", 745, 590, 27, 215, SOFT, false);
        center(c, m.ante, 745, 649, 45, 215, PAPER, true);
        center(c, "大盲前注", 1000, 590, 27, 220, SOFT, false);
        center(c, m.bigAnte, 1000, 649, 45, 220, PAPER, true);
        rect(c, 100, 713, 1120, 808, 17, 0xff18382d);
        text(c, "下阶段", 124, 748, 26, 115, SOFT, false, Paint.Align.LEFT);
        text(c, m.next, 245, 748, 35, 780, LIME, true, Paint.Align.LEFT);
        text(c, m.nextNote, 245, 788, 24, 820, SOFT, false, Paint.Align.LEFT);
        // A positive capacity shows the players, fish and average as three separate stats.
        if (m.capacity > 0) {
            text(c, "参加人数   " + m.players + "/" + m.capacity, 100, 836, 31, 318, PAPER, true, Paint.Align.LEFT);
            text(c, "剩余鱼数   " + m.fishLeft + "/" + m.fishTotal, 452, 836, 31, 342, LIME, true, Paint.Align.LEFT);
            text(c, "平均筹码   " + m.average, 1120, 836, 26, 312, SOFT, false, Paint.Align.RIGHT);
        } else {
            // 没有人数上限时只显示在场人数。
            text(c, "在场 " + m.players + " 人     平均筹码 " + m.average, 100, 833, 27, 990, PAPER, false, Paint.Align.LEFT);
        }
        chipLegend(c, m);
        c.restore();
    }
}
