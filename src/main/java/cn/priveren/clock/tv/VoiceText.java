/*
 * Builds the Chinese announcement strings for blind levels, breaks and remaining-time warnings.
 */
package cn.priveren.clock.tv;

import org.json.JSONObject;

final class VoiceText {
    static final String TEST = "声音测试，进入第2级，小盲200，大盲400";

    static String stage(JSONObject s) {
        // Ante clauses appear only when positive; missing JSON fields read as zero.
        return s.optInt("is_break") == 1 ? "现在进入中场休息，休息" + duration(s.optInt("duration_sec"))
                : "进入第" + s.optInt("level_no") + "级，小盲" + s.optLong("sb") + "，大盲" + s.optLong("bb")
                + (s.optLong("ante") > 0 ? "，前注" + s.optLong("ante") : "")
                + (s.optLong("bb_ante") > 0 ? "，大盲前注" + s.optLong("bb_ante") : "");
    }
    static String warning(boolean isBreak, long s) { return (isBreak ? "休息还剩" : "本级还剩") + duration(s); }
    /**
     * Under a minute the time stays in seconds; 90 gives 1分钟30秒, and 120 gives 2分钟.
     */
    static String duration(long s) { return s < 60 ? s + "秒" : (s / 60) + "分钟" + (s % 60 == 0 ? "" : (s % 60) + "秒"); }
}
