package com.velsaza.foxkeyboard;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/** Per-style key sounds: short 22.05 kHz mono WAV clips synthesized once,
 *  cached in private storage and played through SoundPool. */
final class Sounds {
    static final String[] NAMES = {"Soft Click", "iOS style", "Tick", "Typewriter", "Bubble",
            "Glass", "Wood", "Pop", "Mechanical", "Thud", "Click", "Water Drop", "Marimba", "Coin", "Laser", "Snap", "Bell"};
    static final int SR = 22050;

    static SoundPool soundPool;
    /**
     * An id of 0 means not loaded yet or failed; play() skips those.
     */
    static int[] ids;

    static synchronized void init(Context c) {
        // Synchronized together with the null check, so only one pool and one loader thread are
        // ever created.
        if (soundPool != null) return;
        soundPool = new SoundPool.Builder().setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        ids = new int[NAMES.length];
        File dir = c.getFilesDir();
        new Thread(() -> {
            for (int i = 0; i < NAMES.length; i++) {
                // A clip file that already exists is reused and never regenerated, so changes to
                // synth() reach existing installs only if this name changes.
                File f = new File(dir, "snd_v1_" + i + ".wav");
                try {
                    if (!f.exists()) write(f, synth(i));
                    ids[i] = soundPool.load(f.getPath(), 1);
                } catch (Exception e) { ids[i] = 0; }
            }
        }).start();
    }

    /** Volume 0..1. Tries at once; silently skipped until clips finish loading. */
    static void play(Context c, int idx, float vol) {
        init(c);
        // An out-of-range idx or a clip whose load has not returned is silently ignored.
        if (idx >= 0 && idx < ids.length && ids[idx] != 0)
            soundPool.play(ids[idx], vol, vol, 1, 0, 1f);
    }

    // ---------- synthesis ----------

    static void tone(double[] b, double start, double f0, double f1, double dur, double decay, double amp) {
        // Frequency glides linearly from f0 to f1 over dur, and the phase accumulates so the glide
        // has no jumps. With decay 60, amplitude drops to e^-3 (about 5%) after 0.05s. Writing
        // stops at the end of the buffer.
        int s0 = (int) (start * SR);
        double phase = 0;
        for (int i = 0; s0 + i < b.length && i < dur * SR; i++) {
            double t = i / (double) SR;
            double f = f0 + (f1 - f0) * Math.min(1, t / dur);
            phase += 2 * Math.PI * f / SR;
            b[s0 + i] += amp * Math.sin(phase) * Math.exp(-decay * t);
        }
    }

    static void noise(double[] b, double start, double dur, double amp, double decay) {
        // Seeding from start makes each noise burst identical on every synthesis. For example,
        // start 0 gives seed 7 and start 0.045 gives seed 52.
        Random r = new Random((int) (start * 1000) + 7);
        int s0 = (int) (start * SR);
        double prev = 0;
        for (int i = 0; s0 + i < b.length && i < dur * SR; i++) {
            double t = i / (double) SR;
            double x = r.nextDouble() * 2 - 1;
            prev = prev * 0.5 + x * 0.5;   // cheap low-pass so it's not harsh
            b[s0 + i] += amp * prev * Math.exp(-decay * t);
        }
    }

    static short[] synth(int style) {
        double dur = 0.25;
        // 0.25s at 22050 Hz is 5512 samples.
        double[] b = new double[(int) (dur * SR)];
        switch (style) {
            case 0: /* Soft Click: low thock */
                tone(b, 0, 900, 900, 0.05, 60, 0.7); noise(b, 0, 0.01, 0.3, 300); break;
            case 1: /* iOS style: bright tap */
                tone(b, 0, 1800, 1800, 0.03, 150, 0.6); tone(b, 0, 3600, 3600, 0.02, 200, 0.2); break;
            case 2: /* Tick */
                noise(b, 0, 0.008, 0.8, 400); tone(b, 0, 2600, 2600, 0.02, 200, 0.4); break;
            case 3: /* Typewriter */
                noise(b, 0, 0.03, 0.9, 120); tone(b, 0, 260, 260, 0.06, 70, 0.7); break;
            case 4: /* Bubble: rising pop */
                tone(b, 0, 350, 950, 0.09, 25, 0.8); break;
            case 5: /* Glass: bright ping */
                tone(b, 0, 2200, 2200, 0.2, 18, 0.5);
                tone(b, 0, 3300, 3300, 0.15, 25, 0.3); break;
            case 6: /* Wood: hollow knock */
                tone(b, 0, 520, 520, 0.08, 50, 0.8); noise(b, 0, 0.01, 0.3, 300); break;
            case 7: /* Pop */
                tone(b, 0, 1000, 180, 0.06, 40, 0.9); break;
            case 8: /* Mechanical: dry clack */
                noise(b, 0, 0.006, 0.9, 500); noise(b, 0.045, 0.008, 0.7, 500);
                tone(b, 0.045, 1200, 1200, 0.02, 200, 0.4); break;
            case 9: /* Thud: heavy low tap */
                tone(b, 0, 150, 150, 0.1, 35, 1.0); noise(b, 0, 0.008, 0.2, 300); break;
            case 11: /* Water Drop: rising bloop */
                tone(b, 0, 600, 1500, 0.07, 28, 0.8); tone(b, 0.045, 900, 1800, 0.05, 45, 0.3); break;
            case 12: /* Marimba: warm mallet tone */
                tone(b, 0, 660, 660, 0.18, 22, 0.7); tone(b, 0, 1320, 1320, 0.10, 40, 0.3); break;
            case 13: /* Coin: two-note ding */
                tone(b, 0, 1319, 1319, 0.05, 50, 0.6); tone(b, 0.05, 1760, 1760, 0.18, 18, 0.6); break;
            case 14: /* Laser: descending zap */
                tone(b, 0, 2600, 500, 0.09, 22, 0.6); break;
            case 15: /* Snap: dry crack */
                noise(b, 0, 0.012, 0.9, 350); tone(b, 0, 1500, 1500, 0.015, 250, 0.4); break;
            case 16: /* Bell: clear ring */
                tone(b, 0, 1568, 1568, 0.22, 13, 0.5);
                tone(b, 0, 3136, 3136, 0.15, 22, 0.25); tone(b, 0, 2350, 2350, 0.12, 28, 0.2); break;
            // Also used for style 10 ("Click") and for any index with no case of its own.
            default: /* Click */
                noise(b, 0, 0.004, 0.9, 800); tone(b, 0, 3000, 3000, 0.01, 300, 0.5); break;
        }
        short[] out = new short[b.length];
        for (int i = 0; i < b.length; i++) {
            // Layers add up and can exceed ±1, for example 0.9 noise plus 0.5 tone, so the sum is
            // clamped. Scaling by 28000 leaves headroom below the 32767 short limit.
            double v = Math.max(-1, Math.min(1, b[i]));
            out[i] = (short) (v * 28000);
        }
        return out;
    }

    /**
     * WAV fields are little-endian, but DataOutputStream writes big-endian, hence every
     * reverseBytes. The header is 44 bytes and the RIFF size is 36 + data. The fields are PCM (1),
     * one channel, byte rate SR × 2, block align 2 and 16 bits. The clip is written under a
     * ".part" name and renamed when whole, so a write cut short never stands as a finished clip.
     */
    static void write(File f, short[] samples) throws IOException {
        File part = new File(f.getPath() + ".part");
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(part))) {
            int dataLen = samples.length * 2;
            d.writeBytes("RIFF"); d.writeInt(Integer.reverseBytes(36 + dataLen));
            d.writeBytes("WAVEfmt "); d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1)); d.writeShort(Short.reverseBytes((short) 1));
            d.writeInt(Integer.reverseBytes(SR)); d.writeInt(Integer.reverseBytes(SR * 2));
            d.writeShort(Short.reverseBytes((short) 2)); d.writeShort(Short.reverseBytes((short) 16));
            d.writeBytes("data"); d.writeInt(Integer.reverseBytes(dataLen));
            for (short s : samples) d.writeShort(Short.reverseBytes(s));
        }
        part.renameTo(f);
    }
}
