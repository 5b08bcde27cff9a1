/*
 * Keeps the table's entry and chip accounting inside a tournament JSON object: player counts, fish
 * usage, total chips, an optional payment QR code and a short operation log. initialize seeds
 * these fields once, limits and apply validate a request and then write the object, and reset
 * zeroes the counters for a new session. Every check throws IllegalArgumentException before any
 * field is written, so a rejected request leaves the object unchanged.
 */
package cn.priveren.clock.tv;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Attendance {
    static void initialize(JSONObject tournament) throws JSONException{
        int alive=tournament.optInt("alive");
        // An existing fishUsed marks an initialized object, so later calls keep the stored values.
        if(tournament.has("fishUsed"))return;
        // With alive 6 and chips 60000 this gives capacity 9, fishTotal 20, fishUsed 6 and
        // stackSize 10000; with no players or chips the stack defaults to 10000.
        tournament.put("capacity",Math.max(9,alive)).put("fishTotal",Math.max(20,alive)).put("fishUsed",alive)
            .put("stackSize",alive>0&&tournament.optLong("chips")>0?Math.max(1,tournament.optLong("chips")/alive):10000)
            .put("entries",alive).put("ops",new JSONArray()).put("payCode","").put("payShown",false);
    }

    static void reset(JSONObject tournament) throws JSONException{
        // Capacity, fishTotal, stackSize, payCode and the ops log survive a reset.
        tournament.put("fishUsed",0).put("alive",0).put("entries",0).put("chips",0).put("payShown",false);
    }

    static void limits(JSONObject state,JSONObject request) throws JSONException{
        int capacity=Tournament.number(request,"capacity",1,100000),fish=Tournament.number(request,"fishTotal",1,1000000),stack=Tournament.number(request,"stackSize",1,2000000000);
        // The new limits may not drop below what is already in play.
        if(capacity<state.getInt("alive"))throw new IllegalArgumentException("人数上限不能低于在局人数");
        if(fish<state.getInt("fishUsed"))throw new IllegalArgumentException("鱼总数不能小于已发条数");
        state.put("capacity",capacity).put("fishTotal",fish).put("stackSize",stack);
    }

    static BitMatrix payment(String text){
        // Rejects null, blank, overlong and NUL-containing text, and payloads with a rejected
        // prefix or substring, before encoding.
        if(text==null||text.trim().isEmpty()||text.length()>1000||text.startsWith("TAVERN3|")||text.contains("files.example/filetransfer/")||text.indexOf(0)>=0)throw new IllegalArgumentException("请使用有效的商户静态收款码");
        // A 1x1 size lets the writer pick the smallest matrix for the data; any encoder failure
        // becomes an IllegalArgumentException.
        try{Map<EncodeHintType,Object>hints=new EnumMap<>(EncodeHintType.class);hints.put(EncodeHintType.CHARACTER_SET,"UTF-8");hints.put(EncodeHintType.MARGIN,4);return new QRCodeWriter().encode(text,BarcodeFormat.QR_CODE,1,1,hints);}
        catch(Exception e){throw new IllegalArgumentException("无法生成收款码，请换一张清晰的静态码");}
    }

    static void apply(JSONObject tournament,JSONObject request,String actor,long time) throws JSONException{
        String op=request.getString("op");int alive=tournament.getInt("alive"),used=tournament.getInt("fishUsed");String action;
        switch(op){
            case"eliminate"->{if(!request.optBoolean("confirmed")||alive<1)throw new IllegalArgumentException("没有可淘汰的在局玩家");tournament.put("alive",alive-1);action="淘汰 1 人";}
            // admit uses count fish, while rebuy and reenter use one. reenter needs entries above
            // alive, so at least one player was eliminated, and rebuy needs a live player. Chips
            // grow by forms times stackSize in long arithmetic: admitting 3 at stack 10000 adds
            // 30000 chips and 3 each to entries, alive and fishUsed.
            case"admit","rebuy","reenter"->{if("FINISHED".equals(tournament.getString("phase")))throw new IllegalArgumentException("本场已结束，请先开新场");if(!request.optBoolean("paid")||!request.optBoolean("confirmed"))throw new IllegalArgumentException("需人工确认已到账");boolean admit=op.equals("admit"),reenter=op.equals("reenter");int forms=admit?Tournament.number(request,"count",1,100000):1;used+=forms;if(used>tournament.getInt("fishTotal"))throw new IllegalArgumentException("剩余鱼数不足");if((admit||reenter)&&alive+forms>tournament.getInt("capacity"))throw new IllegalArgumentException("超过人数上限");if(!admit&&!reenter&&alive<1)throw new IllegalArgumentException("在局玩家为零，不能补鱼");if(reenter&&tournament.getInt("entries")<=alive)throw new IllegalArgumentException("尚无已淘汰玩家");tournament.put("fishUsed",used).put("chips",tournament.getLong("chips")+(long)forms*tournament.getInt("stackSize"));if(admit)tournament.put("entries",tournament.getInt("entries")+forms);if(admit||reenter)tournament.put("alive",alive+forms);action=admit?"入场 "+forms+" 人":reenter?"返场补鱼 1 人":"在局补鱼 1 条";break;}
            // A new session is refused while end holds a positive value.
            case"clearTable"->{if(!request.optBoolean("confirmed")||tournament.optLong("end")>0)throw new IllegalArgumentException("请暂停赛事并确认开新场");reset(tournament);action="开新场";}
            // reopen changes no field here and only adds a log entry.
            case"reopen"->{action=request.getBoolean("immediately")?"重新开赛 · 从第一级计时":"重新开赛 · 回到待开赛";}
            // payment serves as a validator, so a code that cannot be encoded is never stored.
            case"paySet"->{if(!request.optBoolean("confirmed"))throw new IllegalArgumentException("请先核对收款码");String code=request.getString("code");payment(code);tournament.put("payCode",code).put("payShown",true);action="更换并展示收款码";}
            case"payShow"->{if(tournament.optString("payCode").isEmpty())throw new IllegalArgumentException("请先添加收款码");boolean show=request.getBoolean("show");tournament.put("payShown",show);action=show?"展示收款码":"隐藏收款码";}
            case"payClear"->{tournament.put("payCode","").put("payShown",false);action="删除收款码";}
            default->throw new IllegalArgumentException("无效的桌台操作");
        }
        // Only successful operations reach the log, which keeps the newest 30 entries by dropping
        // the oldest. Each entry records alive and fishUsed after the change, and reopen is never
        // marked paid.
        JSONArray ops=tournament.getJSONArray("ops");if(ops.length()>=30)ops.remove(0);ops.put(new JSONObject().put("time",time).put("actor",actor).put("action",action).put("paid",!"reopen".equals(op)&&request.optBoolean("paid")).put("alive",tournament.getInt("alive")).put("used",tournament.getInt("fishUsed")));
    }
}
