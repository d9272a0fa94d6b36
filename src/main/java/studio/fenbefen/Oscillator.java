/*
 * Generates a sine sample by sample, either gliding toward a requested frequency or sweeping from
 * `from` to `to` over total samples, once or back and forth. render ramps the amplitude in and out
 * and sets finished once a stop or a completed one-shot sweep has faded to zero.
 */
package studio.fenbefen;

/** Phase oscillator with optional linear or logarithmic sweep. */
final class Oscillator {

    static final int RATE = 48_000;

    final boolean sweep;
    final boolean logarithmic;
    final boolean repeat;
    final double from;
    final double to;
    final long total;

    long sample;
    double phase;
    double gain;
    double hz;
    boolean finished;

    Oscillator(boolean sweep, double from, double to, double seconds, boolean logarithmic, boolean repeat, double startingHz) {
        this.sweep = sweep;
        this.from = from;
        this.to = to;
        this.logarithmic = logarithmic;
        this.repeat = repeat;
        this.total = Math.max(1, Math.round(seconds * RATE));
        this.hz = startingHz;
    }

    double sweepFrequency(long n) {
        // A repeating sweep runs a triangle of period 2·total: with total 48 000, n = 72 000 gives
        // t = 0.5 on the way back. A one-shot sweep divides by total−1 so its last sample reaches
        // `to` exactly.
        long cycle = repeat ? n % (2 * total) : 0;
        double t = repeat
                ? (cycle <= total ? cycle / (double) total : (2 * total - cycle) / (double) total)
                : Math.min(1, n / (double) Math.max(1, total - 1));
        return logarithmic ? from * Math.pow(to / from, t) : from + (to - from) * t;
    }

    int render(short[] output, double targetHz, double targetAmp, boolean playing) {
        int written = 0;
        while (written < output.length && !finished) {
            boolean ended = sweep && !repeat && sample >= total;
            double target = playing && !ended ? targetAmp : 0;
            gain += Math.max(-50.0 / RATE, Math.min(50.0 / RATE, target - gain));
            if (sweep) {
                hz = sweepFrequency(sample);
            } else {
                // One-pole glide: each sample closes 0.2 % of the gap, a time constant of about
                // 500 samples, roughly 10 ms.
                hz += (targetHz - hz) * 0.002;
            }
            output[written++] = (short) (Math.sin(phase) * gain * 32_767);
            // Wrapping keeps the phase small, so the sine does not lose precision during long
            // playback.
            phase = (phase + 2 * Math.PI * hz / RATE) % (2 * Math.PI);
            sample++;
            if (!playing || ended) finished = gain <= 0;
        }
        return written;
    }
}
