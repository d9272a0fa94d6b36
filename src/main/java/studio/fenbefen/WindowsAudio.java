/*
 * Plays a tone, a frequency sweep or noise on a background thread through a 16-bit mono signed
 * little-endian line. start checks and resets shared state; the worker then renders 256-frame
 * blocks from Oscillator or NoiseGenerator, writes them, and publishes frequency, direction and
 * position through volatile fields. stop only clears running; render then finishes, and the loop
 * waits up to a second for queued audio. The finally block clears the worker and passes any
 * exception to the callback.
 */
package studio.fenbefen;

import java.util.Arrays;
import java.util.SplittableRandom;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

final class WindowsAudio {
    record Sweep(double from, double to, double seconds, boolean logarithmic, boolean repeat) {}

    private static final AudioFormat FORMAT = new AudioFormat(Oscillator.RATE, 16, 1, true, false);
    /**
     * Read on every block, so changes apply within 256 frames; during a sweep the worker
     * overwrites frequency with the oscillator's current value.
     */
    volatile double frequency = 440, volume = .15;
    volatile boolean rising;
    volatile long playedFrames;
    private volatile boolean running;
    /**
     * A request that differs from the playing colour makes the generator finish, and the loop then
     * restarts it with the new colour.
     */
    volatile NoiseGenerator.Color requestedNoise;
    private Thread worker;
    static final int BLOCK_SIZE = 256;
    /**
     * Last noise block kept for display; copyNoiseTrace and recordNoise both lock on this object.
     */
    private final short[] latestNoise = new short[BLOCK_SIZE];

    void start(Sweep sweep, Consumer<Exception> onFinished) { start(sweep, null, onFinished); }

    /**
     * Shares the monitor with the worker's finally block, so a start while worker is set throws.
     * Sweep and noise are exclusive; with both null a steady tone plays.
     */
    synchronized void start(Sweep sweep, NoiseGenerator.Color noise, Consumer<Exception> onFinished) {
        if (worker != null) throw new IllegalStateException("Воспроизведение уже запущено");
        if (sweep != null && noise != null) throw new IllegalArgumentException("Выберите один режим");
        Arrays.fill(latestNoise, (short) 0);
        requestedNoise = noise;
        running = true;
        playedFrames = 0;
        // True for a tone, for noise, and for sweeps that rise or stay flat.
        rising = sweep == null || sweep.to() >= sweep.from();
        worker = new Thread(() -> play(sweep, noise, onFinished), "Звук R²V");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Not synchronized; the worker sees the flag on its next render call.
     */
    void stop() { running = false; }

    /**
     * destination must hold at least BLOCK_SIZE elements.
     */
    synchronized void copyNoiseTrace(short[] destination) {
        System.arraycopy(latestNoise, 0, destination, 0, latestNoise.length);
    }

    private synchronized void recordNoise(short[] source, int frames) {
        // A short block zeroes the remaining entries, so no stale samples stay in the trace.
        System.arraycopy(source, 0, latestNoise, 0, frames);
        Arrays.fill(latestNoise, frames, latestNoise.length, (short) 0);
    }

    private void play(Sweep sweep, NoiseGenerator.Color initialNoise, Consumer<Exception> onFinished) {
        Exception error = null;
        try (var line = AudioSystem.getSourceDataLine(FORMAT)) {
            // A 4096-byte buffer holds 2048 frames in this format.
            line.open(FORMAT, BLOCK_SIZE * 16);
            line.start();
            var oscillator = sweep == null ? new Oscillator(false, 20, 20000, 1, false, false, frequency)
                    : new Oscillator(true, sweep.from(), sweep.to(), sweep.seconds(), sweep.logarithmic(), sweep.repeat(), sweep.from());
            var noiseGenerator = initialNoise == null ? null : new NoiseGenerator(initialNoise, new SplittableRandom());
            var block = new short[BLOCK_SIZE];
            var bytes = new byte[block.length * 2];
            long queued = 0;
            while (true) {
                int frames = noiseGenerator == null
                        ? oscillator.render(block, frequency, volume, running)
                        : noiseGenerator.render(block, volume, running && initialNoise == requestedNoise);
                // 16-bit little-endian PCM
                for (int index = 0; index < frames; index++) {
                    bytes[index * 2] = (byte) block[index];
                    bytes[index * 2 + 1] = (byte) (block[index] >> 8);
                }
                if (line.write(bytes, 0, frames * 2) != frames * 2)
                    throw new IllegalStateException("Звуковое устройство отключилось");
                if (noiseGenerator != null) recordNoise(block, frames);
                queued += frames;
                playedFrames = line.getLongFramePosition();
                if (sweep != null) {
                    frequency = oscillator.hz;
                    // With repeat, the pass index sample / total alternates direction; on an odd
                    // pass XOR flips it, so a 100 to 1000 sweep reports falling.
                    boolean secondLeg = sweep.repeat() && oscillator.sample / oscillator.total % 2 == 1;
                    rising = sweep.to() >= sweep.from() ^ secondLeg;
                }
                if (noiseGenerator == null && oscillator.finished) break;
                // Finished noise ends the loop if stopped; otherwise it restarts with the newly
                // requested colour.
                if (noiseGenerator != null && noiseGenerator.finished) {
                    if (!running) break;
                    initialNoise = requestedNoise;
                    noiseGenerator.restart(initialNoise);
                }
            }
            // Wait up to one second for the queued audio to drain
            long deadline = System.nanoTime() + 1_000_000_000L;
            // Polls every 5 ms until the device has played all queued frames or the deadline
            // passes.
            while (playedFrames < queued && System.nanoTime() < deadline) {
                Thread.sleep(5);
                playedFrames = line.getLongFramePosition();
            }
        } catch (Exception thrown) {
            error = thrown;
        } finally {
            // Worker is cleared under the lock before the callback runs, so the callback may call
            // start again.
            synchronized (this) { running = false; worker = null; }
            onFinished.accept(error);
        }
    }
}
