/*
 * Builds a read-only snapshot of one tournament clock from a JSON root, for display. The
 * constructor reads the timer, the stats and the level rows, then finds the current level and the
 * one after it. It turns each needed value into display text once, using the static formatters for
 * numbers, times and blind pairs. Only left() does work after construction: it recomputes the
 * countdown from the stored server deadline.
 */
package cn.priveren.clock.tv;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Match {
  /**
   * Groups thousands with US commas, so 1234567 gives "1,234,567".
   */
  static String num(long v) { return String.format(Locale.US, "%,d", v); }
  static String time(long s) { long v = Math.max(0, s);
    // Negative input is clamped to 0, and hours appear only from 3600 up: 3725 gives "01:02:05",
    // while 125 gives "02:05".
    return v >= 3600 ? String.format(Locale.US, "%02d:%02d:%02d", v/3600, v/60%60, v%60) : String.format(Locale.US, "%02d:%02d", v/60, v%60); }
  /**
   * A missing "sb" or "bb" shows as 0.
   */
  static String pair(JSONObject lvl) { return num(lvl.optLong("sb")) + " / " + num(lvl.optLong("bb")); }
  static String name(JSONObject lvl) { return lvl.optInt("is_break") == 1 ? "中场休息" : "第 " + lvl.optInt("level_no") + " 级"; }

  final String title,room,store,logo,state,stage,announcement,message,blinds,ante,bigAnte,next,nextNote,players,average,tables;
  final String payCode;
  final int remaining,levelId,warning,seconds,capacity,fishLeft,fishTotal;
  final JSONArray chipGuide;
  final boolean timed,sound,tts,rest,ended;
  final long serverTime,deadline;

  Match(JSONObject root) throws JSONException {
    chipGuide=root.has("chipGuide")?ChipGuide.validate(root.getJSONArray("chipGuide")):ChipGuide.defaults();
    JSONObject timer=root.getJSONObject("timer"),stats=root.getJSONObject("stats");
    title=root.getString("title");room=root.optString("room","");store=root.optString("store","德州酒馆");
    sound=root.optBoolean("sound",true);tts=root.optBoolean("tts",false);logo=root.isNull("logo")?"":root.optString("logo","");
    serverTime=root.getLong("now");state=timer.getString("state");
    // Only RUNNING and BREAK count as timed, and only then is deadline_at required; other states
    // keep deadline at 0.
    timed=state.equals("RUNNING")||state.equals("BREAK");ended=state.equals("CANCELLED")||state.equals("FINISHED");
    deadline=timed?timer.getLong("deadline_at"):0;remaining=timer.getInt("remaining_sec");levelId=timer.getInt("current_level_id");
    JSONArray rows=root.getJSONArray("rows");int index=0;
    while(index<rows.length()&&rows.getJSONObject(index).optInt("id")!=levelId)index++;
    if(index==rows.length())throw new JSONException("Missing stage");
    JSONObject lvl=rows.getJSONObject(index);rest=lvl.optInt("is_break")==1;
    stage=name(lvl);announcement=ended?(state.equals("FINISHED")?"本场赛事结束":"本场赛事取消"):VoiceText.stage(lvl);
    // Never below 1, even when the row gives 0 or a negative duration.
    seconds=Math.max(1,lvl.getInt("duration_sec"));
    // During LEVEL_CHANGE, the text depends on hand_in_progress and replaces the level's message;
    // otherwise newlines are flattened into spaces so the message fits on one line.
    warning=lvl.optInt("warning_sec");message=state.equals("LEVEL_CHANGE")?(timer.optInt("hand_in_progress")==1?"等待本手结束":"等待裁判确认"):lvl.optString("message","").replace('\n',' ').trim();
    blinds=rest?"休息中":pair(lvl);ante=rest?"—":num(lvl.optLong("ante"));bigAnte=rest?"—":num(lvl.optLong("bb_ante"));
    // The next-level preview is built only when a later row exists and the match has not ended. A
    // break row shows its duration alone, without blinds or antes.
    if(index+1<rows.length()&&!ended){JSONObject lv=rows.getJSONObject(index+1);boolean br=lv.optInt("is_break")==1;next=br?"中场休息":pair(lv);nextNote=(br?"时长 ":name(lv)+"   ·   ")+time(lv.optInt("duration_sec"))+(br?"":"   ·   前注 "+num(lv.optLong("ante"))+" / "+num(lv.optLong("bb_ante")));}
    else{next=ended?status():"最后一级";nextNote=ended?"":"本级结束后完赛";}
    // The average stack is chips divided by alive players, then rounded: 720000 / 24 gives
    // "30,000". With zero players it shows a dash instead of dividing. payCode stays empty unless
    // payShown is true.
    int alive=stats.optInt("alive");capacity=root.optInt("capacity",0);fishLeft=root.optInt("fishLeft",0);fishTotal=root.optInt("fishTotal",0);payCode=root.optBoolean("payShown")?root.optString("payCode"):"";players=num(alive);average=alive>0?num(Math.round(stats.optDouble("chips",0)/alive)):"—";
    // Table codes are joined with a separator, and a missing array yields an empty string.
    JSONArray list=root.optJSONArray("tables");StringBuilder codes=new StringBuilder();if(list!=null)for(int i=0;i<list.length();i++){if(i!=0)codes.append("、");codes.append(list.optString(i));}tables=codes.toString();
  }

  /**
   * Any unrecognised state falls through to the default text.
   */
  String status(){switch(state){case "RUNNING":return "进行中";case "BREAK":return "休息中";case "PAUSED":return "已暂停";case "LEVEL_CHANGE":return "待换挡";case "WAITING":return "待开赛";case "FINISHED":return "已结束";case "CANCELLED":return "已取消";default:return "等待同步";}}
  /**
   * For timed states, the result is deadline minus serverTime minus the elapsed milliseconds as
   * whole seconds, clamped at 0. For example, a deadline 910 s after serverTime with base 5000
   * gives 905. A negative base counts as 0, and untimed states return remaining_sec unchanged.
   */
  long left(long base){return timed?Math.max(0,deadline-serverTime-Math.max(0,base)/1000):remaining;}
  /**
   * Builds a sample with two levels and level 1 running, with 910 seconds left and its deadline
   * set 910 after now.
   */
  static Match demo(long now)throws JSONException{JSONObject root=new JSONObject();JSONArray rows=new JSONArray();for(int i=1;i<=2;i++){JSONObject lvl=new JSONObject();lvl.put("id",i).put("level_no",i+3).put("sb",100*i+300).put("bb",200*i+600).put("bb_ante",200*i+600).put("ante",0).put("duration_sec",1200).put("warning_sec",60);rows.put(lvl);}root.put("title","周末锦标赛").put("store","德州酒馆").put("room","大厅").put("now",now).put("rows",rows).put("tables",new JSONArray().put("01").put("02").put("03")).put("stats",new JSONObject().put("alive",24).put("chips",720000)).put("timer",new JSONObject().put("state","RUNNING").put("current_level_id",1).put("remaining_sec",910).put("deadline_at",now+910));return new Match(root);}
}
