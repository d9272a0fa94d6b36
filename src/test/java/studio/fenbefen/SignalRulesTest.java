/*
 * Checks the rules under the window's features without opening it: number parsing, through
 * reflection on a private static parse method of ToneStudio; the Oscillator's sweep curve and
 * end-of-pass fade; the NoiseGenerator's level, fade and spectrum; and WindowsAudio's refusal of
 * conflicting or overlapping starts. Noise generators are seeded with fixed SplittableRandom
 * values, so every run measures the same samples and the statistical tolerances give the same
 * result each time.
 */
package studio.fenbefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.SplittableRandom;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The number, sweep and noise rules that the window's jobs rest on. */
class SignalRulesTest {

    /**
     * Looks up the private static parse(String) by reflection on each call. The receiver passed to
     * invoke is null because the method is static, and the boxed result is unboxed as a double.
     */
    private static double parse(String text) throws Exception {
        Method parse = ToneStudio.class.getDeclaredMethod("parse", String.class);
        parse.setAccessible(true);
        return (double) parse.invoke(null, text);
    }

    @Test
    void numbersTakeCommaOrPointAndOnlyThreeDigitGroups() throws Exception {
        assertEquals(1.5, parse("1,5"));
        assertEquals(1.5, parse(" 1.5 "));
        // Spaces, no-break spaces and narrow no-break spaces are accepted only between groups of
        // exactly three digits. "12 34" and "1 2345" break that rule and give NaN instead of a
        // number.
        assertEquals(1234.5, parse("1 234,5"));
        assertEquals(1234567, parse("1\u00a0234\u202f567"));
        assertTrue(Double.isNaN(parse("12 34")));
        assertTrue(Double.isNaN(parse("1 2345")));
        assertTrue(Double.isNaN(parse("Гц")));
        assertTrue(Double.isNaN(parse("NaN")));
        // The words NaN and Infinity parse to those special values, so a NaN result on its own
        // does not flag every out-of-range input.
        assertTrue(Double.isInfinite(parse("Infinity")));
    }

    @Test
    void sweepsRunLinearLogarithmicAndBackAndForth() {
        // Linear sweep: halfway through the pass, at (total - 1) / 2, the frequency is (100 +
        // 1100) / 2 = 600. Positions past the end hold the end frequency.
        var linear = new Oscillator(true, 100, 1100, 1, false, false, 100);
        assertEquals(100, linear.sweepFrequency(0));
        assertEquals(1100, linear.sweepFrequency(linear.total - 1));
        assertEquals(600, linear.sweepFrequency((linear.total - 1) / 2), .05);
        assertEquals(1100, linear.sweepFrequency(5 * linear.total));

        var logarithmic = new Oscillator(true, 100, 10_000, 1, true, false, 100);
        // Only the fifth argument differs from the linear case. Here the halfway point is the
        // geometric mean, sqrt(100 × 10 000) = 1000, not the arithmetic 5050.
        assertEquals(1000, logarithmic.sweepFrequency((logarithmic.total - 1) / 2), .05);

        var pingPong = new Oscillator(true, 100, 1100, 1, false, true, 100);
        // Back and forth: at total the sweep has reached 1100 and turns. A quarter pass later it
        // is 1100 − 1000/4 = 850, at 2 × total it is back at 100, and a quarter pass after that it
        // is 100 + 250 = 350.
        assertEquals(1100, pingPong.sweepFrequency(pingPong.total));
        assertEquals(850, pingPong.sweepFrequency(pingPong.total * 5 / 4), 1e-9);
        assertEquals(100, pingPong.sweepFrequency(2 * pingPong.total));
        assertEquals(350, pingPong.sweepFrequency(2 * pingPong.total + pingPong.total / 4), 1e-9);
    }

    @Test
    void onePassSweepFadesOutAndFinishes() {
        var pass = new Oscillator(true, 200, 400, .1, false, false, 200);
        var block = new short[256];
        long rendered = 0;
        while (!pass.finished && rendered < Oscillator.RATE) rendered += pass.render(block, 0, .5, true);
        assertTrue(pass.finished);
        // 4800 samples of sweep, then half of full scale fades at 50 per second: 480 more.
        assertEquals(4800 + 480, rendered, 2);
    }

    private static short[] noise(NoiseGenerator.Color color, double rms, int length) {
        var generator = new NoiseGenerator(color, new SplittableRandom(7));
        var output = new short[length];
        // A tenth of a second is rendered and thrown away first, so the measured block leaves out
        // the generator's opening samples.
        generator.render(new short[Oscillator.RATE / 10], rms, true);
        assertEquals(length, generator.render(output, rms, true));
        return output;
    }

    private static double rms(short[] samples) {
        double sum = 0;
        for (short sample : samples) sum += (double) sample * sample;
        return Math.sqrt(sum / samples.length) / 32_767;
    }

    @Test
    void noiseLevelIsScaledByVolumeAndFadesToFinished() {
        for (var color : NoiseGenerator.Color.values()) {
            // Every colour must reach the same RMS, 0.16 of full scale times the volume: 0.16 ×
            // 0.5 = 0.08, within 0.004.
            assertEquals(.16 * .5, rms(noise(color, .5, 2 * Oscillator.RATE)), .004, color.name());
        }
        var generator = new NoiseGenerator(NoiseGenerator.Color.WHITE, new SplittableRandom(1));
        generator.render(new short[4_800], 1, true);
        var tail = new short[4_800];
        // Rendering with false asks the generator to stop. At volume 1 the fade takes 960 samples,
        // twice the 480 that half scale takes in the oscillator test, and the last sample written
        // is silent.
        int written = generator.render(tail, 1, false);
        assertTrue(generator.finished);
        assertEquals(960, written, 2);
        assertEquals(0, tail[written - 1]);
    }

    /** Mean power per hertz between low and high, from a plain DFT of each bin. */
    private static double density(short[] samples, double low, double high) {
        double total = 0;
        int bins = 0;
        // Bin width is RATE / length. The loop starts at the bin holding low and includes each bin
        // that starts below high, adding re² + im² for each one. The cost is length × bins
        // multiplications.
        double width = Oscillator.RATE / (double) samples.length;
        for (int bin = (int) (low / width); bin * width < high; bin++, bins++) {
            double re = 0, im = 0, step = 2 * Math.PI * bin / samples.length;
            for (int n = 0; n < samples.length; n++) {
                re += samples[n] * Math.cos(step * n);
                im += samples[n] * Math.sin(step * n);
            }
            total += re * re + im * im;
        }
        return total / bins;
    }

    @Test
    void pinkNoiseFallsWithFrequencyWhileWhiteStaysFlat() {
        short[] pink = noise(NoiseGenerator.Color.PINK, 1, 8_192);
        short[] white = noise(NoiseGenerator.Color.WHITE, 1, 8_192);
        // 1/f: the band around 150 Hz carries fifty times the density of the one around 7.5 kHz.
        double pinkRatio = density(pink, 100, 200) / density(pink, 5_000, 10_000);
        // White noise should be flat, so its ratio stays near 1 and is accepted between 0.3 and 3.
        // Pink is accepted between 15 and 150, around the expected 50.
        double whiteRatio = density(white, 100, 200) / density(white, 5_000, 10_000);
        assertTrue(pinkRatio > 15 && pinkRatio < 150, "pink " + pinkRatio);
        assertTrue(whiteRatio > .3 && whiteRatio < 3, "white " + whiteRatio);
    }

    @Test
    void engineRefusesASecondPlaybackAndTwoModesAtOnce() throws Exception {
        var engine = new WindowsAudio();
        var sweep = new WindowsAudio.Sweep(100, 200, 1, false, false);
        // Asking for both a sweep and a noise colour is refused as an argument error before
        // anything plays.
        assertThrows(IllegalArgumentException.class, () -> engine.start(sweep, NoiseGenerator.Color.WHITE, error -> {}));
        var ended = new CountDownLatch(1);
        // Starting with neither a sweep nor a colour begins playback. Its callback counts down the
        // latch, and the test expects that to happen within five seconds of stop.
        engine.start(null, null, error -> ended.countDown());
        try {
            // A second start while playing throws IllegalStateException. stop sits in finally so
            // that a failed assertion still ends playback.
            assertThrows(IllegalStateException.class, () -> engine.start(sweep, error -> {}));
        } finally {
            engine.stop();
        }
        assertTrue(ended.await(5, TimeUnit.SECONDS));
    }
}
