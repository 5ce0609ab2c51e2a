package com.velsaza.foxkeyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import java.io.File;
import java.util.HashMap;

/** Fills its frame with a photo from private storage (center-crop). */
class PhotoView extends View {
    /**
     * Static, so it is shared by every PhotoView. The key includes blur, modification time and
     * size, so a changed file or blur misses instead of returning a stale bitmap.
     */
    static final HashMap<String, Bitmap> CACHE = new HashMap<>();
    Bitmap bm;
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    float dim;

    PhotoView(Context c, String path, float blur, float dim) {
        super(c);
        set(path, blur, dim);
    }

    void set(String path, float blur, float dim) {
        this.dim = dim;
        // Only blur is baked into the bitmap (it's not per-pixel cheap); the dim is a
        // cheap overlay drawn in onDraw, so changing it updates live even when cached.
        bm = null;
        File file = new File(String.valueOf(path));
        String key = path + "|" + blur + "|" + file.lastModified()
                + "|" + file.length();
        Bitmap hit = CACHE.get(key);
        if (hit != null) { bm = hit; invalidate(); return; }
        try {
            Bitmap raw = BitmapFactory.decodeFile(path);
            if (raw != null) {
                if (blur > 0) {
                    // Linear downscale naturally softens; stays GC/CPU cheap.
                    float s = 1f - 0.95f * blur;
                    raw = Bitmap.createScaledBitmap(raw, Math.max(6, (int) (raw.getWidth() * s)),
                            Math.max(6, (int) (raw.getHeight() * s)), true);
                }
                bm = raw;
            }
        } catch (Throwable ignored) { }
        if (bm != null) {
            // Small cache: start over once it holds six photos.
            if (CACHE.size() >= 6) CACHE.clear();
            CACHE.put(key, bm);
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas cv) {
        if (bm != null) {
            // Center-crop: the larger scale makes the bitmap cover both sides, and the overflow is
            // split evenly off both edges.
            float s = Math.max(getWidth() / (float) bm.getWidth(), getHeight() / (float) bm.getHeight());
            Matrix mtx = new Matrix();
            mtx.postScale(s, s);
            mtx.postTranslate((getWidth() - bm.getWidth() * s) / 2f, (getHeight() - bm.getHeight() * s) / 2f);
            cv.drawBitmap(bm, mtx, paint);
        }
        // Dim 1 gives black at alpha 200; dim 0 gives a fully transparent layer.
        cv.drawColor(((int) (dim * 200)) << 24);   // live dim, independent of the cache
    }
}
