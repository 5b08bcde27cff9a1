/*
 * Runs a tournament clock whose whole state is one JSON object holding the blind schedule rows,
 * the current position, the phase, the remaining time and the settings. Every synchronized entry
 * point first calls advance to catch up on elapsed time from the injected Clock. It then either
 * returns a decorated snapshot or applies one command to a deep copy, which save stamps with the
 * next revision, writes to Storage and only then makes current. Callers must echo the instance id
 * and revision from their last snapshot, or the command fails with Conflict. Stage changes and
 * countdown warnings go out through Speaker.
 */
package cn.priveren.clock.tv;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Tournament {
  /**
   * Returns the current time in milliseconds; it is compared directly with the stored "end" and
   * "leftMs" values.
   */
  interface Clock { long now(); }
  /**
   * Receives the complete serialized state on every save, never a partial change.
   */
  interface Storage { void write(String json); }
  interface Speaker {
    /**
     * The sound and tts flags are always taken from the state's current "sound" and "tts"
     * settings; kind names the cue and text may be empty.
     */
    void cue(String kind, String text, boolean sound, boolean tts);
  }

  /**
   * Thrown when a command carries another instance id or an outdated revision, so a client acting
   * on a stale view is refused instead of overwriting newer changes.
   */
  static final class Conflict extends Exception {}

  static final int DEFAULT_LEVEL_SECONDS = 600;
  /**
   * Small blinds used to build the default schedule; each level's big blind and big-blind ante are
   * twice this value.
   */
  private static final int[] DEFAULT_BLINDS = new int[] {
    100, 200, 300, 500, 1000, 2000, 3000, 5000, 10000, 20000, 30000, 50000
  };
  /**
   * Small blinds of an older schedule, used only for recognition in matchesOldPlan; a 0 entry
   * stands for a break row.
   */
  private static final int[] LEGACY_BLINDS = new int[] {
    100, 200, 300, 400, 0, 500, 600, 800, 1000, 0, 1500, 2000, 3000, 4000
  };

  private final Clock clock;
  private final Storage storage;
  private final Speaker speaker;
  /**
   * Replaced as a whole by save; commands never edit it in place.
   */
  private JSONObject state;
  /**
   * Holds only the most recent applied request id, so only an immediate repeat is recognised.
   */
  private String lastRequest = "";
  /**
   * Random per object, so snapshots taken before the object was recreated no longer match and
   * their commands raise Conflict.
   */
  private final String instance = UUID.randomUUID().toString();
  /**
   * Remaining milliseconds seen at the previous check; a warning fires only when time crosses a
   * threshold between this value and the new one.
   */
  private long lastWarning = Long.MAX_VALUE;

  Tournament(String json, Clock clock, Storage storage, Speaker speaker)
      throws JSONException {
    this.clock = clock;
    this.storage = storage;
    this.speaker = speaker;
    // A null json means no saved state, and a fresh default tournament is built.
    state = json == null ? initial() : new JSONObject(json);
    // An untouched saved plan from an older blind schedule is replaced by the current default.
    if (json != null && "WAITING".equals(state.optString("phase"))
        && state.optLong("leftMs") == 1200000
        && state.optInt("pos") == 0 && (matchesOldPlan(state, DEFAULT_BLINDS)
        || matchesOldPlan(state, LEGACY_BLINDS))) {
      state.put("rows", defaultRows()).put("leftMs", DEFAULT_LEVEL_SECONDS * 1000L);
      save(state);
    }
    Attendance.initialize(state);
    // Brings a saved running clock up to date at once, in case levels expired while no object
    // existed.
    advance(clock.now());
    // Set just above the current remaining time, so later warnings fire only for thresholds that
    // time crosses from here on.
    lastWarning = left(state, clock.now()) + 1;
  }

  /**
   * Every level lasts DEFAULT_LEVEL_SECONDS with ante 0; normalize adds the ids and level numbers.
   */
  private static JSONArray defaultRows() throws JSONException {
    JSONArray rows = new JSONArray();
    for (int blind : DEFAULT_BLINDS) {
      rows.put(new JSONObject().put("sb", blind).put("bb", blind * 2)
          .put("ante", 0).put("bb_ante", blind * 2)
          .put("duration_sec", DEFAULT_LEVEL_SECONDS));
    }
    return normalize(rows);
  }

  private static JSONObject initial() throws JSONException {
    // Starts with revision 1 in WAITING at position 0 with one default level's time, so the first
    // save writes revision 2.
    return new JSONObject().put("store", "德州酒馆").put("title", "常规锦标赛")
        .put("room", "").put("alive", 0).put("chips", 0).put("sound", true)
        .put("tts", true).put("warn", 60).put("ten", true).put("auto", true)
        .put("rows", defaultRows()).put("pos", 0).put("phase", "WAITING")
        .put("leftMs", DEFAULT_LEVEL_SECONDS * 1000L).put("end", 0).put("rev", 1);
  }

  /**
   * True only if the rows match oldSb one for one: 0 entries must be 600-second breaks and all
   * others 1200-second levels with blinds derived from the small blind.
   */
  private static boolean matchesOldPlan(JSONObject state, int[] oldSb)
      throws JSONException {
    JSONArray rows = state.getJSONArray("rows");
    if (rows.length() != oldSb.length || state.optInt("pos") != 0) return false;
    for (int i = 0; i < oldSb.length; i++) {
      JSONObject row = rows.getJSONObject(i);
      if (row.optInt("sb") != oldSb[i] || row.optInt("bb") != oldSb[i] * 2 ||
          row.optInt("bb_ante") != oldSb[i] * 2 || row.optInt("ante") != 0 ||
          row.optInt("is_break") != (oldSb[i] == 0 ? 1 : 0) ||
          row.optInt("duration_sec") != (oldSb[i] == 0 ?
              DEFAULT_LEVEL_SECONDS : DEFAULT_LEVEL_SECONDS * 2)) return false;
    }
    return true;
  }

  /**
   * Accepts only whole numbers within min and max inclusive, so 2.5 or a value one above max is
   * rejected; a missing or non-numeric field makes getDouble throw a JSONException.
   */
  static int number(JSONObject source, String field, int min, int max)
      throws JSONException {
    double value = source.getDouble(field);
    if (value < min || value > max || value != Math.floor(value)) {
      throw new IllegalArgumentException("数值超出范围，请检查赛程和时间");
    }
    return (int) value;
  }

  private static String field(JSONObject source, String name,
      boolean required) throws JSONException {
    // Trimmed before checking, so a name of only spaces counts as empty and is rejected when
    // required.
    String value = source.getString(name).trim();
    if ((value.isEmpty() && required) || value.length() > 40) {
      throw new IllegalArgumentException("请检查名称，最多 40 字");
    }
    return value;
  }

  /**
   * Rebuilds every row from checked fields only, so unknown keys are dropped and any stored "id"
   * or "level_no" is replaced.
   */
  private static JSONArray normalize(JSONArray input) throws JSONException {
    if (input.length() < 1 || input.length() > 100) {
      throw new IllegalArgumentException("赛程需要 1 至 100 个阶段");
    }
    JSONArray output = new JSONArray();
    int level = 0;
    for (int i = 0; i < input.length(); i++) {
      JSONObject row = input.getJSONObject(i);
      // Only an is_break of exactly 1 marks a break, and a break's blinds and antes are forced to
      // 0 without being read.
      boolean isBreak = row.optInt("is_break", 0) == 1;
      int sb = isBreak ? 0 : number(row, "sb", 1, 100000000);
      // The big blind may not be below the small blind.
      int bb = isBreak ? 0 : number(row, "bb", sb, 100000000);
      // Breaks carry level number 0; blind levels are numbered from 1.
      output.put(new JSONObject().put("id", i + 1).put("is_break", isBreak ? 1 : 0)
          .put("level_no", isBreak ? 0 : ++level)
          .put("sb", sb).put("bb", bb)
          .put("ante", isBreak ? 0 : number(row, "ante", 0, 100000000))
          .put("bb_ante", isBreak ? 0 : number(row, "bb_ante", 0, 100000000))
          .put("duration_sec", number(row, "duration_sec", 1, 86400)));
    }
    // For example, rows of level, break, level get level_no 1, 0, 2, while a schedule made only of
    // breaks is rejected here.
    if (level == 0) throw new IllegalArgumentException("请至少保留一个盲注级别");
    return output;
  }

  private static JSONObject current(JSONObject source) throws JSONException {
    return source.getJSONArray("rows").getJSONObject(source.getInt("pos"));
  }

  private static boolean running(JSONObject source) {
    // A positive "end" deadline means the clock is running; 0 means stopped, with the time kept in
    // "leftMs".
    return source.optLong("end") > 0;
  }

  private static long left(JSONObject source, long now) {
    long value = running(source) ? source.optLong("end") - now : source.optLong("leftMs");
    // Clamped at 0, so a deadline that has already passed reads as no time left.
    return Math.max(0, value);
  }

  private static long seconds(long milliseconds) {
    // Rounds up: 1 ms gives 1 second, 1000 gives 1 and 1001 gives 2, so the display reaches 0 only
    // when no time is left.
    return (milliseconds + 999) / 1000;
  }

  private static void enter(JSONObject source, int position, long now,
      boolean start) throws JSONException {
    // Moving past either end of the schedule is refused rather than wrapped around.
    if (position < 0 || position >= source.getJSONArray("rows").length()) {
      throw new IllegalArgumentException("已到赛程边界");
    }
    source.put("pos", position);
    long duration = current(source).getLong("duration_sec") * 1000;
    // Every entry gets the level's full duration; callers that need WAITING overwrite the phase
    // afterwards.
    source.put("leftMs", duration).put("end", start ? now + duration : 0)
        .put("phase", start ? "RUNNING" : "PAUSED");
  }

  private static void finish(JSONObject source) throws JSONException {
    source.put("phase", "FINISHED").put("leftMs", 0).put("end", 0);
  }

  private void save(JSONObject next) throws JSONException {
    // The revision counts up from the current state, not from next, so it rises by exactly one per
    // save whatever next holds.
    next.put("rev", state.getLong("rev") + 1);
    storage.write(next.toString());
    // Assigned only after the write returns, so if the write throws the in-memory state stays as
    // before.
    state = next;
  }

  private void cue(String kind, String text) {
    speaker.cue(
        kind, text, state.optBoolean("sound"), state.optBoolean("tts"));
  }

  private void stageCue() throws JSONException {
    JSONObject row = current(state);
    // FINISHED takes precedence, then LEVEL_CHANGE; otherwise the cue announces the current row as
    // a break or a level.
    if ("FINISHED".equals(state.getString("phase"))) cue("end", "本场赛事结束");
    else if ("LEVEL_CHANGE".equals(state.getString("phase")))
      cue("hold", "本阶段时间到，请确认换挡");
    else cue(row.getInt("is_break") == 1 ? "break" : "level",
        VoiceText.stage(row));
  }

  private void advance(long now) throws JSONException {
    // The loop runs on a copy, so state and storage change only once, however many levels expired.
    if (running(state) && state.getLong("end") <= now) {
      JSONObject next = new JSONObject(state.toString());
      while (running(next) && next.getLong("end") <= now) {
        int position = next.getInt("pos") + 1;
        // Each next level starts at the previous deadline, not at now, so catching up adds no
        // drift: with 600-second levels and end 1000, now 700000 gives a new end of 601000, and
        // then 1201000.
        long finishedAt = next.getLong("end");
        if (position >= next.getJSONArray("rows").length()) finish(next);
        else if (!next.getBoolean("auto")) {
          // With "auto" off the clock stops at zero in LEVEL_CHANGE until a command moves it on.
          next.put("phase", "LEVEL_CHANGE").put("end", 0).put("leftMs", 0);
        } else enter(next, position, finishedAt, true);
      }
      save(next);
      // Resetting lastWarning to the new remaining time means no warning fires in the same call as
      // a level change.
      lastWarning = left(state, now);
      stageCue();
    }
    if (!running(state)) return;
    long remaining = left(state, now);
    int warning = state.optInt("warn");
    // Fires when time first falls to 10 seconds or below; if both thresholds are crossed in one
    // check, the cue kind is "ten".
    boolean tenSpecial = state.optBoolean("ten") && lastWarning > 10000
        && remaining <= 10000;
    boolean normalWarning = warning > 0 && lastWarning > warning * 1000L
        && remaining <= warning * 1000L;
    if (tenSpecial || normalWarning) {
      // A crossing that reaches exactly 0 sends no warning; the level change itself is announced
      // instead.
      if (remaining > 0) {
        cue(tenSpecial ? "ten" : "warning", VoiceText.warning(
            current(state).getInt("is_break") == 1, seconds(remaining)));
      }
    }
    lastWarning = remaining;
  }

  synchronized JSONObject view() throws JSONException {
    long now = clock.now();
    advance(now);
    return snapshot(now);
  }

  private JSONObject snapshot(long now) throws JSONException {
    // The copy is decorated for clients; none of the added fields are saved.
    JSONObject copy = new JSONObject(state.toString());
    copy.put("defaultLevelSeconds", DEFAULT_LEVEL_SECONDS)
        .put("reopenSupported", true);
    // Both counters must already be in state, which Attendance.initialize runs on in the
    // constructor.
    copy.put("fishLeft", state.getInt("fishTotal") - state.getInt("fishUsed"));
    copy.put("hasPay", !state.optString("payCode").isEmpty());
    if (!copy.has("chipGuide")) copy.put("chipGuide", ChipGuide.defaults());
    long wholeSeconds = seconds(left(state, now));
    // The gap to the next whole second, so a display can tick in step: a left of 59800 ms shows 60
    // with an offset of 200.
    copy.put("secondOffsetMs", running(state)
        ? wholeSeconds * 1000 - left(state, now) : 0);
    String visible = state.getString("phase");
    if (running(state) && current(state).getInt("is_break") == 1) {
      visible = "BREAK";
    }
    JSONObject level = copy.getJSONArray("rows").getJSONObject(copy.getInt("pos"));
    // The current row reports the earlier of the two warnings, or 10 when "ten" is on and warn is
    // below 10.
    level.put("warning_sec", Math.max(
        copy.getInt("warn"), copy.getBoolean("ten") ? 10 : 0));
    copy.put("instance", instance).put("now", now / 1000)
        .put("remaining", wholeSeconds)
        .put("timer", new JSONObject().put("state", visible)
            .put("current_level_id", level.getInt("id"))
            .put("remaining_sec", wholeSeconds)
            .put("deadline_at", now / 1000 + wholeSeconds))
        .put("stats", new JSONObject().put("alive", state.getInt("alive"))
            .put("chips", state.getLong("chips")));
    return copy;
  }

  synchronized JSONObject command(JSONObject request)
      throws JSONException, Conflict {
    // Commands from this overload are recorded with the actor "tv".
    return command(request, "tv");
  }

  synchronized JSONObject command(JSONObject request, String actor)
      throws JSONException, Conflict {
    long now = clock.now();
    // Advancing first makes the revision check and the remaining time reflect any levels that have
    // just expired.
    advance(now);
    String operationId = request.getString("request");
    if (operationId.isEmpty() || operationId.length() > 100) {
      throw new IllegalArgumentException("无效请求");
    }
    // A repeated request id is answered without applying the operation again.
    if (operationId.equals(lastRequest)) return snapshot(now);
    if (!instance.equals(request.getString("instance"))
        || request.getLong("rev") != state.getLong("rev")) {
      throw new Conflict();
    }
    // Any exception thrown before save leaves state, storage and lastRequest unchanged.
    JSONObject next = new JSONObject(state.toString());
    int position = next.getInt("pos");
    long left = left(next, now);
    boolean isRunning = running(next);
    boolean isChange = "LEVEL_CHANGE".equals(next.getString("phase"));
    boolean changedStage = false;
    String operation = request.getString("op");
    switch (operation) {
      case "pause":
        if (!isRunning) throw new IllegalArgumentException("当前已暂停");
        next.put("end", 0).put("leftMs", left).put("phase", "PAUSED");
        break;
      case "start":
        if (isRunning || left <= 0) {
          throw new IllegalArgumentException("请先选择一个有效级别");
        }
        // Only the first start from WAITING is announced as a stage; resuming from a pause gets
        // the "start" cue instead.
        changedStage = next.getString("phase").equals("WAITING");
        next.put("end", left + now).put("phase", "RUNNING");
        break;
      case "next":
      case "prev":
      case "jump":
      case "restart":
        {
          int destination = operation.equals("jump")
              ? number(request, "index", 0, next.getJSONArray("rows").length() - 1)
              : position + (operation.equals("next") ? 1 : operation.equals("prev") ? -1 : 0);
          enter(next, destination, now, isRunning || isChange);
          changedStage = true;
          break;
        }
      case "finish":
        finish(next);
        changedStage = true;
        break;
      case "reset":
        enter(next, 0, now, false);
        next.put("phase", "WAITING");
        break;
      case "plus":
      case "minus":
      case "set":
        {
          if (left <= 0) throw new IllegalArgumentException("请先切换级别");
          long adjusted = operation.equals("set")
              ? number(request, "seconds", 1, 86400) * 1000L
              : left + (operation.equals("plus") ? 60000 : -60000);
          if (adjusted <= 0 || adjusted > 86400000L) {
            throw new IllegalArgumentException("剩余时间应在 1 秒到 24 小时之间");
          }
          next.put("leftMs", adjusted).put("end", isRunning ? now + adjusted : 0);
          break;
        }
      case "plan":
        if (isRunning) throw new IllegalArgumentException("请先暂停，再修改赛程");
        JSONArray rows = normalize(request.getJSONArray("rows"));
        // A WAITING tournament always takes the new plan from the first row.
        if (request.optBoolean("reset") || "WAITING".equals(next.getString("phase"))) {
          next.put("rows", rows);
          enter(next, 0, now, false);
          next.put("phase", "WAITING");
        } else {
          if (isChange || left <= 0) {
            throw new IllegalArgumentException("请勾选从头开始或先切换级别");
          }
          if (position >= rows.length()) {
            throw new IllegalArgumentException("请保留当前阶段或从头开始");
          }
          // Keeps the time already played on the current row: left 200000 ms of a 600-second row
          // becomes 500000 when the row is changed to 900 seconds, then clamped to between 1
          // second and 24 hours.
          long adjusted = left + (rows.getJSONObject(position).getInt("duration_sec")
              - current(next).getInt("duration_sec")) * 1000L;
          next.put("rows", rows).put(
              "leftMs", Math.max(1000, Math.min(86400000L, adjusted)));
        }
        break;
      case "admit":
      case "rebuy":
      case "reenter":
      case "eliminate":
      case "paySet":
      case "payShow":
      case "payClear":
        Attendance.apply(next, request, actor, now);
        changedStage = false;
        break;
      case "clearTable":
        Attendance.apply(next, request, actor, now);
        // The clock goes back to the first row after Attendance has applied the request.
        enter(next, 0, now, false);
        next.put("phase", "WAITING");
        changedStage = false;
        break;
      case "audio":
        next.put("sound", request.getBoolean("sound"))
            .put("tts", request.getBoolean("tts"))
            .put("ten", request.getBoolean("ten"))
            .put("warn", number(request, "warn", 0, 600));
        break;
      case "chipGuide":
        next.put("chipGuide", ChipGuide.validate(request.getJSONArray("chipGuide")));
        changedStage = false;
        break;
      case "settings":
        next.put("title", field(request, "title", true))
            .put("store", field(request, "store", true))
            .put("room", field(request, "room", false))
            .put("auto", request.getBoolean("auto"));
        if (request.has("capacity")) Attendance.limits(next, request);
        break;
      case "defaultPlan":
        if (isRunning) throw new IllegalArgumentException("请先暂停计时再应用默认赛程");
        next.put("rows", defaultRows());
        enter(next, 0, now, false);
        next.put("phase", "WAITING");
        break;
      case "reopen":
        if (isRunning || !("PAUSED".equals(next.getString("phase"))
            || "FINISHED".equals(next.getString("phase")) || isChange)) {
          throw new IllegalArgumentException("请先暂停赛事，再重新开赛");
        }
        // Only a JSON boolean true counts, so a string "true" does not confirm.
        if (!Boolean.TRUE.equals(request.opt("confirmed"))) {
          throw new IllegalArgumentException("请确认从第一级重新开赛");
        }
        boolean immediate = request.getBoolean("immediately");
        enter(next, 0, now, immediate);
        // Without immediate start the reopened tournament waits at the first row like a fresh one.
        if (!immediate) next.put("phase", "WAITING");
        Attendance.apply(next, request, actor, now);
        changedStage = immediate;
        break;
      case "test":
        changedStage = false;
        break;
      default:
        throw new IllegalArgumentException("不支持的计时操作");
    }
    save(next);
    // Recorded only after a successful save, so a failed command may be retried with the same id.
    lastRequest = operationId;
    // Restarts warning tracking from the new remaining time, so a change such as set does not
    // trigger a warning at once.
    lastWarning = left(state, now);
    if (changedStage) stageCue();
    else if (operation.equals("test")) cue("test", "");
    else if (operation.equals("pause")) cue("pause", "比赛暂停");
    else if (operation.equals("start")) cue("start", "比赛继续");
    else if (operation.equals("reset") || operation.equals("reopen")
        || operation.equals("audio") || operation.equals("plan")
        || operation.equals("defaultPlan")) cue("quiet", "");
    return snapshot(now);
  }
}
