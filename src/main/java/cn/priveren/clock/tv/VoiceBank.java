/*
 * Turns Chinese announcement text into 16-bit audio samples using prerecorded clips named in a
 * tab-separated index. plan breaks text into clip keys and spells digit runs as Chinese numerals,
 * then speak reads and concatenates the matching clip files, and join splices two results with
 * silence. The clip map is filled once by the constructor.
 */
package cn.priveren.clock.tv;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class VoiceBank {
    static final int RATE = 22050;
    private static final String DIGITS = "零一二三四五六七八九", UNIT = "亿万千百十";
    private static final long[] SCALE = {100000000, 10000, 1000, 100, 10};
    private final Source assets;
    private final Map<String, String> clips = new HashMap<>();

    /**
     * Each line must be key, tab, file name; a blank or malformed line aborts, and a repeated key
     * keeps its last file.
     */
    VoiceBank(Source assets) throws IOException {
        this.assets = assets;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(assets.open("voice/index.tsv"), "UTF-8"))) {
            String l;
            while ((l = r.readLine()) != null) {
                String[] p = l.split("\t");
                if (p.length != 2) throw new IOException("Invalid voice index");
                clips.put(p[0], p[1]);
            }
        }
    }

    /**
     * Picks the largest scale not above n and recurses on the quotient and the remainder; 零 marks
     * a skipped place and 一 precedes a teen remainder. So 15 gives 十五, 105 gives 一百零五, and 115
     * gives 一百一十五.
     */
    static String numeral(long n) {
        if (n < 0 || n > 999999999999L) throw new IllegalArgumentException("Unsupported number");
        if (n < 10) return DIGITS.substring((int) n, (int) n + 1);
        int i = 0;
        while (SCALE[i] > n) i++;
        long u = SCALE[i], low = n % u;
        String high = n < 20 ? "" : numeral(n / u), rest = "";
        if (low != 0) rest = (low < u / 10 ? "零" : "") + (low >= 10 && low < 20 ? "一" : "") + numeral(low);
        return high + UNIT.charAt(i) + rest;
    }

    /**
     * Prefers one clip for the whole numeral, otherwise one unit per character.
     */
    private void addNumber(List<String> out, long n) {
        String s = numeral(n);
        if (clips.containsKey(s)) out.add(s);
        else for (int i = 0; i < s.length(); i++) out.add(s.substring(i, i + 1));
    }

    /**
     * Tries the whole text, then each comma part, then maximal digit or non-digit runs; a
     * non-digit run must match a key whole. Empty strings mark pauses between parts. Oversized
     * digit runs throw from parseLong or numeral.
     */
    List<String> plan(String text) throws IOException {
        List<String> out = new ArrayList<>();
        if (clips.containsKey(text)) out.add(text);
        else for (String part : text.split("，")) {
            if (!out.isEmpty()) out.add("");
            if (clips.containsKey(part)) out.add(part);
            else for (int i = 0; i < part.length(); ) {
                boolean digit = Character.isDigit(part.charAt(i));
                int j = i + 1;
                while (j < part.length() && Character.isDigit(part.charAt(j)) == digit) j++;
                String unit = part.substring(i, j);
                if (digit) addNumber(out, Long.parseLong(unit));
                else if (clips.containsKey(unit)) out.add(unit);
                else throw new IOException("Missing voice phrase: " + unit);
                i = j;
            }
        }
        return out;
    }

    short[] speak(String text) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (String unit : plan(text)) {
            // an empty unit is a pause between comma-separated parts
            if (unit.isEmpty()) { all.write(new byte[6834]); continue; }
            String file = clips.get(unit);
            if (file == null) throw new IOException("Missing voice unit: " + unit);
            try (InputStream in = assets.open("voice/" + file)) {
                int n;
                while ((n = in.read(b)) != -1) all.write(b, 0, n);
            }
        }
        byte[] raw = all.toByteArray();
        // Samples are two bytes each, so empty or odd-length audio is rejected.
        if (raw.length == 0 || raw.length % 2 != 0) throw new IOException("Bad voice data");
        short[] s = new short[raw.length / 2];
        // Little-endian: the masked low byte plus the sign-carrying high byte.
        for (int i = 0; i < s.length; i++) s[i] = (short) (raw[i * 2] & 0xff | raw[i * 2 + 1] << 8);
        return s;
    }

    static short[] join(short[] first, short[] second) {
        // An empty input returns the other array itself, not a copy.
        if (first.length == 0) return second;
        if (second.length == 0) return first;
        // silent gap of 3197 samples between the two clips
        short[] out = Arrays.copyOf(first, first.length + 3197 + second.length);
        System.arraycopy(second, 0, out, out.length - second.length, second.length);
        return out;
    }

    interface Source { InputStream open(String n) throws IOException; }
}
