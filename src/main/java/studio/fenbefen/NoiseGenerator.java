/*
 * Produces continuous colored noise by building each block in the frequency domain: every bin
 * between LOW_HZ and HIGH_HZ gets a fixed weight and a random phase, and an inverse FFT turns the
 * spectrum into a real block. render plays the stream half a block at a time, crossfading each new
 * block's first half against the previous block's second half, which tail keeps. restart picks the
 * weight table and primes a block, and render then ramps gain toward the requested level until a
 * stopped stream has faded out.
 */
package studio.fenbefen;

import java.util.Arrays;
import java.util.SplittableRandom;

/** Realizes a random stationary spectrum once per 0.341 s block and crossfades blocks for continuous live play. */
final class NoiseGenerator {

    enum Color {
        WHITE("Белый шум", "Равная мощность на каждый герц"),
        PINK("Розовый шум", "Равная мощность в каждой октаве");

        final String title;
        final String description;

        Color(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }

    static final int LOW_HZ = 20;
    static final int HIGH_HZ = 20_000;

    private static final int SIZE = 32_768;
    private static final int HOP = SIZE / 2;
    private static final double FULL_VOLUME_RMS = 0.16;

    private final SplittableRandom random;
    private final double[] real = new double[SIZE];
    private final double[] imag = new double[SIZE];
    /**
     * Bin k sits at k·RATE/SIZE Hz, about 1.465 Hz apart, so FIRST = ceil(20·32768/48000) = 14 and
     * LAST = 13 653 by integer division, and only bins inside 20 Hz–20 kHz carry energy.
     */
    private static final int FIRST = (int) Math.ceil(LOW_HZ * SIZE / (double) Oscillator.RATE);
    private static final int LAST = HIGH_HZ * SIZE / Oscillator.RATE;
    /**
     * FIRST is computed at run time, so it must stay declared above WHITE and PINK, which read it.
     */
    private static final double[] FADE_IN = overlapWindow();
    private static final double[] WHITE = weights(Color.WHITE);
    private static final double[] PINK = weights(Color.PINK);
    private final double[] tail = new double[HOP];

    private double[] weight;
    private int cursor = HOP;
    private double gain;
    boolean finished;

    NoiseGenerator(Color color, SplittableRandom random) {
        this.random = random;
        restart(color);
    }

    void restart(Color color) {
        weight = color == Color.WHITE ? WHITE : PINK;
        cursor = HOP;
        gain = 0;
        finished = false;
        generateBlock();
    }

    private static double[] weights(Color color) {
        var values = new double[LAST + 1];
        double power = 0;
        for (int bin = FIRST; bin <= LAST; bin++) {
            // Pink amplitude 1/√bin makes power fall as 1/f, so each octave, with twice the bins
            // at half the power, gets equal power.
            values[bin] = color == Color.WHITE ? 1 : 1 / Math.sqrt(bin);
            power += values[bin] * values[bin];
        }
        // Each weight becomes a conjugate pair, which the unscaled inverse transform turns into a
        // cosine of amplitude 2w and mean square 2w², so this scale gives RMS FULL_VOLUME_RMS at
        // gain 1.
        double scale = FULL_VOLUME_RMS / Math.sqrt(2 * power);
        for (int bin = FIRST; bin <= LAST; bin++) values[bin] *= scale;
        return values;
    }

    /**
     * Power-complementary: the sine's argument g(t) keeps g(1−t) = 1−g(t), so f(1−t) is the cosine
     * of the same angle and FADE_IN[i]² + FADE_IN[HOP−1−i]² = 1. Uncorrelated blocks therefore
     * crossfade without a loudness dip.
     */
    private static double[] overlapWindow() {
        var values = new double[HOP];
        for (int i = 0; i < HOP; i++) {
            double t = (i + 0.5) / HOP;
            values[i] = Math.sin(Math.PI / 2 * (t - Math.sin(2 * Math.PI * t) / (2 * Math.PI)));
        }
        return values;
    }

    int render(short[] output, double rms, boolean playing) {
        int written = 0;
        double target = playing ? rms : 0;
        while (written < output.length && !finished) {
            // Every HOP samples the current block's second half moves to tail and a fresh block is
            // made, so each block is heard for two hops, fading in and then out.
            if (cursor == HOP) {
                System.arraycopy(real, HOP, tail, 0, HOP);
                generateBlock();
                cursor = 0;
            }
            // Gain moves at most 50/RATE per sample, so going from 0 to 1 takes 960 samples (20
            // ms), which avoids clicks.
            gain += Math.max(-50.0 / Oscillator.RATE, Math.min(50.0 / Oscillator.RATE, target - gain));
            double sample = real[cursor] * FADE_IN[cursor] + tail[cursor] * FADE_IN[HOP - 1 - cursor];
            output[written++] = (short) Math.round(32_767 * Math.max(-1, Math.min(1, sample * gain)));
            cursor++;
            // Once the slew can reach zero in one step it lands on exactly 0, so this fires after
            // a full fade-out and stays set until restart.
            finished = !playing && gain == 0;
        }
        return written;
    }

    private void generateBlock() {
        Arrays.fill(real, 0);
        Arrays.fill(imag, 0);
        for (int bin = FIRST; bin <= LAST; bin++) {
            double phase = random.nextDouble(2 * Math.PI);
            // Conjugate mirror bins make the spectrum Hermitian, so the transform's imaginary part
            // is zero up to rounding and only real is played.
            real[SIZE - bin] = real[bin] = weight[bin] * Math.cos(phase);
            imag[bin] = weight[bin] * Math.sin(phase);
            imag[SIZE - bin] = -imag[bin];
        }
        // In-place bit-reversal permutation; swapping only when i < j exchanges each pair once.
        for (int i = 1, j = 0; i < SIZE; i++) {
            int bit = SIZE >>> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>>= 1;
            }
            j ^= bit;
            if (i < j) {
                double value = real[i]; real[i] = real[j]; real[j] = value;
                value = imag[i]; imag[i] = imag[j]; imag[j] = value;
            }
        }
        // Radix-2 butterflies with twiddle exp(+2πi/length), the inverse sign, and no 1/SIZE
        // factor, which weights already covers; the twiddle advances by complex multiplication.
        for (int length = 2; length <= SIZE; length <<= 1) {
            int half = length >>> 1;
            double angleCos = Math.cos(2 * Math.PI / length);
            double angleSin = Math.sin(2 * Math.PI / length);
            for (int start = 0; start < SIZE; start += length) {
                double currentCos = 1;
                double currentSin = 0;
                for (int i = start; i < start + half; i++) {
                    int other = i + half;
                    double tr = currentCos * real[other] - currentSin * imag[other];
                    double ti = currentCos * imag[other] + currentSin * real[other];
                    real[other] = real[i] - tr;
                    imag[other] = imag[i] - ti;
                    real[i] += tr;
                    imag[i] += ti;
                    double next = currentCos * angleCos - currentSin * angleSin;
                    currentSin = currentSin * angleCos + currentCos * angleSin;
                    currentCos = next;
                }
            }
        }
    }
}
