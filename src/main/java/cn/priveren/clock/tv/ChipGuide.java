/*
 * Supplies the five default chip denominations as JSON, normalises chip lists that users enter,
 * and computes where each chip goes in the board's legend. validate rebuilds every entry, keeping
 * only the name, color and value, with the name trimmed, the color uppercased and the value made
 * an int. Slot turns a chip count and index into the position, scale and label width that
 * BoardView.chipLegend reads.
 */
package cn.priveren.clock.tv;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 筹码面额的默认值、校验和图例排版位置。 */
final class ChipGuide {
    static final int MAX_TYPES = 12;
    static final String[] NAMES = {"白", "红", "绿", "蓝", "黑"};
    static final String[] COLORS = {"#F5F1E8", "#CA474A", "#259667", "#3374CE", "#252831"};
    static final int[] VALUES = {100, 500, 1000, 5000, 10000};

    /**
     * NAMES, COLORS and VALUES are read by the same index, so they need equal lengths.
     */
    static JSONArray defaults() throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < NAMES.length; i++) {
            array.put(new JSONObject().put("name", NAMES[i]).put("color", COLORS[i]).put("value", VALUES[i]));
        }
        return array;
    }

    /**
     * Out-of-range input throws IllegalArgumentException with a message for the user. A missing
     * field or one of the wrong type throws JSONException from the getters. For example, a value
     * of 2.5 fails the floor check, while 100000000 passes and becomes an int.
     */
    static JSONArray validate(JSONArray source) throws JSONException {
        if (source.length() < 1 || source.length() > MAX_TYPES) {
            throw new IllegalArgumentException("请设置 1 至 12 种筹码");
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            String name = item.getString("name").trim();
            String color = item.getString("color");
            double value = item.getDouble("value");
            if (name.isEmpty() || name.length() > 6 || !color.matches("#[a-fA-F0-9]{6}")
                    || value < 1 || value > 100_000_000 || value != Math.floor(value)) {
                throw new IllegalArgumentException("请检查筹码名称、颜色和面额");
            }
            result.put(new JSONObject().put("name", name).put("color", color.toUpperCase(Locale.ROOT))
                    .put("value", (int) value));
        }
        return result;
    }

    static final class Slot {
        final float scale;
        final float x;
        final float y;
        final float textWidth;

        /**
         * Above six chips they split into two rows, with the first row taking the extra one.
         * Example with count 9: the first row has 5 at pitch min(330, 304.8) and the second has 4
         * at pitch 330. Index 6 gets x = 300 + 330 + 30.4 = 660.4, y 991 and textWidth 330 − 71.44
         * − 5 = 253.56.
         */
        Slot(int count, int index) {
            boolean wide = count > 6;
            int perRow = wide ? (count + 1) / 2 : count;
            float pitch = Math.min(330f, 1524f / (index >= perRow ? count - perRow : perRow));
            scale = wide ? .76f : 1f;
            x = 300 + (index >= perRow ? index - perRow : index) * pitch + 40 * scale;
            y = wide ? (index >= perRow ? 991f : 915f) : 953f;
            textWidth = pitch - 94 * scale - 5;
        }
    }
}
