/*
 * Checks that the voice clips in the app's assets cover every phrase the clock speaks, and how a
 * number is split into words.
 */
package cn.priveren.clock.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceBankTest {
    /** Every phrase that the clock and the board speak has its clips in the app's assets. */
    @Test public void everySpokenPhraseHasItsClips() throws Exception {
        VoiceBank bank = new VoiceBank(RuntimeEnvironment.getApplication().getAssets()::open);
        // A big-blind ante of 100000000 and the other amounts give the stage text long numbers to
        // read.
        JSONObject level = new JSONObject().put("level_no", 12).put("sb", 15000).put("bb", 30000).put("ante", 1005).put("bb_ante", 100000000);
        JSONObject rest = new JSONObject().put("is_break", 1).put("duration_sec", 630);
        String[] phrases = {VoiceText.TEST, VoiceText.stage(level), VoiceText.stage(rest), VoiceText.warning(false, 60),
                VoiceText.warning(true, 90), VoiceText.warning(false, 10), "本场赛事结束", "本场赛事取消",
                "本阶段时间到，请确认换挡", "比赛暂停", "比赛继续"};
        // Each phrase must yield more than a quarter of VoiceBank.RATE samples.
        for (String phrase : phrases) assertTrue(phrase, bank.speak(phrase).length > VoiceBank.RATE / 4);
        // 1005 is read as 一 千 零 五, with the inner zero spoken once as 零.
        assertEquals(java.util.List.of("前注", "一", "千", "零", "五"), bank.plan("前注1005"));
    }
}
