package com.velsaza.foxkeyboard;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keyboard "design studio": designs persisted as a JSON array. Each
 *  design = photo + blur + dim + key style (shape + colors + opacity). Turned
 *  into a live Theme for preview/apply. */
final class Designs {
    static final int[] COLORS = {
            0xFFFFFFFF,
            0xFF9CA3AF,
            0xFF3B82F6,
            0xFF1F2937,
            0xFFFCA5A5
    };

    /**
     * Missing or unparseable "designs" data yields an empty array rather than an exception, so
     * callers can always index into it.
     */
    static JSONArray list(Context c) {
        try { return new JSONArray(c.getSharedPreferences("p", Context.MODE_PRIVATE).getString("designs", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static void save(Context c, JSONArray a) {
        c.getSharedPreferences("p", Context.MODE_PRIVATE).edit().putString("designs", a.toString()).apply();
    }

    /** Build a live Theme from the studio sliders (rb = shape index into the radius list). */
    static Theme make(String name, int trans, int blur, int dim, int rb, int col, String photo) {
        float t = trans / 100f;                       // 0 opaque .. 1 transparent
        // Key alpha runs from 200 (trans 0) down to 30 (trans 100), so keys never vanish entirely;
        // trans 50 gives 115.
        int a = (int) ((1f - t) * 170f + 30f);        // key alpha
        int aLo = a / 2;                              // half alpha
        // col must index COLORS (0..4) and rb must index shapes (0..2); anything else throws
        // ArrayIndexOutOfBoundsException.
        int rgb = COLORS[col] & 0xFFFFFF;
        int[] shapes = {4, 12, 30};
        Theme th = new Theme(name,
                0,
                (a << 24) | rgb, (aLo << 24) | rgb,
                0x66FFFFFF,
                shapes[rb],
                col == 0 ? 0xFF111827 : 0xFFFFFFFF,
                (aLo << 24) | rgb,
                ((a / 3) << 24) | rgb,
                0xFFF87171, 0xFFEF4444, 0xFFFFFFFF, 0);
        th.photo = photo;
        // Stored blur and dim are 0..100; Theme expects 0..1.
        th.blur = blur / 100f;
        th.dim = dim / 100f;
        return th;
    }

    /** The i-th stored design as a live Theme, or null. */
    static Theme get(Context c, int i) {
        // A bad index, a missing key or an out-of-range shape or color all end here as null.
        try {
            JSONObject d = list(c).getJSONObject(i);
            return make(d.getString("name"), d.getInt("trans"), d.getInt("blur"),
                        d.getInt("dim"), d.getInt("shape"), d.getInt("color"),
                        new File(c.getFilesDir(), d.getString("file")).getPath());
        } catch (Exception e) { return null; }
    }
}
