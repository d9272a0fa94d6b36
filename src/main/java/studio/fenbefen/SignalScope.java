/*
 * Draws an oscilloscope trace in one of two modes. With no noise color set, the trace is a sine
 * computed from hz, window, amplitude and a phase that update keeps moving. With a noise color
 * set, updateNoise copies the engine's latest samples into noiseTrace. Both update methods are
 * meant to be called each frame: they repaint only what changed and return whether another frame
 * is needed, and paintComponent builds the path through sample(t) for t from 0 to 1.
 */
package studio.fenbefen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JComponent;

/** Oscilloscope for the generator output with a fixed phosphor palette. */
final class SignalScope extends JComponent {

    private static final double TURN = 2 * Math.PI;
    private static final Font LABEL = Controls.font(11);
    private static final Color GRID = new Color(0x162a29);
    private static final Color TRACE = new Color(0x82f5c5);
    private static final Color HALO = new Color(84, 246, 188, 25);
    private static final Color INNER_HALO = new Color(84, 246, 188, 70);
    private static final BasicStroke WIDE = new BasicStroke(7);
    private static final BasicStroke MEDIUM = new BasicStroke(4);
    private static final BasicStroke FINE = new BasicStroke(1.5f);

    private final Path2D wave = new Path2D.Double();
    private final DecimalFormat timeFormat = ToneStudio.russianNumber("0.###");

    private double hz = 440;
    private double window = timeWindow(hz);
    private double amplitude;
    private double phase;
    private boolean playing;
    private final short[] noiseTrace = new short[WindowsAudio.BLOCK_SIZE];
    private NoiseGenerator.Color noiseColor;
    private boolean liveNoise;
    private int noiseZoom = 1;
    /**
     * Field initializers run in declaration order, so this must stay below timeFormat, noiseZoom
     * and the other fields that caption() reads.
     */
    private String caption = caption();

    SignalScope() {
        setPreferredSize(new Dimension(0, 145));
        setToolTipText("Осциллограмма сигнала генератора с автоматическим масштабом времени");
    }

    void setNoiseColor(NoiseGenerator.Color color) {
        if (color == noiseColor) return;
        noiseColor = color;
        playing = false;
        liveNoise = false;
        noiseZoom = 1;
        amplitude = 0;
        Arrays.fill(noiseTrace, (short) 0);
        setToolTipText(color == null
                ? "Осциллограмма сигнала генератора с автоматическим масштабом времени"
                : "Фрагмент воспроизводимого шума. По вертикали масштаб подбирается по громкости.");
        caption = caption();
        repaint();
    }

    boolean updateNoise(WindowsAudio engine, boolean playing) {
        boolean moving = playing && engine.volume > 0;
        // Quieter playback gets a larger power-of-two vertical zoom: volume 0.3 gives 1/0.3 ≈ 3.3,
        // exponent 1, zoom 2; volume 1 gives zoom 1; the 0.001 floor caps the zoom at 512.
        int zoom = moving ? 1 << Math.getExponent(1 / Math.max(0.001, engine.volume)) : 1;
        if (moving) {
            engine.copyNoiseTrace(noiseTrace);
        } else if (liveNoise) {
            // After a stop the trace is cleared once. liveNoise is updated only after the repaint
            // decision, so that cleared frame is still redrawn.
            Arrays.fill(noiseTrace, (short) 0);
        }
        if (playing != this.playing || zoom != noiseZoom) {
            this.playing = playing;
            noiseZoom = zoom;
            caption = caption();
            repaint();
        } else if (moving || liveNoise) {
            // This partial repaint covers only the plot area; the header caption has not changed.
            repaint(12, 36, getWidth() - 24, getHeight() - 42);
        }
        liveNoise = moving;
        return moving;
    }

    boolean update(double frequencyHz, double visibleAmplitude, boolean playing, double seconds) {
        double nextWindow = frequencyHz == hz ? window : timeWindow(frequencyHz);
        boolean heavy = window != nextWindow || this.playing != playing;
        double previousAmplitude = amplitude;
        hz = frequencyHz;
        window = nextWindow;
        this.playing = playing;
        // Exponential approach with a 45 ms time constant that does not depend on frame rate: at
        // 60 fps each frame closes 1−e^(−0.37) ≈ 31 % of the gap.
        amplitude = playing ? amplitude + (visibleAmplitude - amplitude) * -Math.expm1(-seconds / 0.045) : 0;
        // Snapping the last tiny gap lets amplitude settle exactly, so repaints and the return
        // value can stop.
        if (playing && Math.abs(visibleAmplitude - amplitude) < 0.0001) amplitude = visibleAmplitude;
        if (heavy) caption = caption();
        if (playing && amplitude > 0) phase = (phase + 1.5 * seconds) % TURN;
        if (heavy) {
            repaint();
        } else if (amplitude > 0 || previousAmplitude != amplitude) {
            repaint(12, 36, getWidth() - 24, getHeight() - 42);
        }
        return playing && (amplitude > 0 || visibleAmplitude > 0);
    }

    private String caption() {
        String source = noiseColor == null ? "СИНУС" : noiseColor.title.toUpperCase(Locale.ROOT);
        String vertical = noiseZoom > 1 ? " · по вертикали ×" + noiseZoom : "";
        return timeFormat.format(windowSeconds() * 100) + " мс/дел." + vertical
                + " · " + (playing ? source : "ОСТАНОВЛЕН");
    }

    private static double timeWindow(double frequency) {
        // Aims for four periods on screen, rounded up to a 1-2-5 step: 440 Hz gives 9.09 ms, which
        // rounds to 10 ms, shown as 1 ms per division over ten divisions.
        double raw = 4 / frequency;
        double scale = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / scale;
        return (normalized <= 1 ? 1 : normalized <= 2 ? 2 : normalized <= 5 ? 5 : 10) * scale;
    }

    double windowSeconds() {
        return noiseColor == null ? window : (noiseTrace.length - 1.0) / Oscillator.RATE;
    }

    double sample(double t) {
        // Maps t in 0..1 to the nearest stored sample; dividing by 32 768 puts it on the same ±1
        // scale as the sine.
        if (noiseColor != null) return noiseTrace[(int) Math.round(t * (noiseTrace.length - 1))] / 32_768.0;
        return Math.sin(t * window * hz * TURN + phase) * amplitude;
    }

    @Override
    protected void paintComponent(Graphics rawGraphics) {
        var g = (Graphics2D) rawGraphics.create();
        Dial.antialias(g);
        int width = getWidth();
        int height = getHeight();
        g.setColor(new Color(0x080f10));
        g.fillRoundRect(0, 8, width, height - 8, 16, 16);
        g.setColor(new Color(0x293a3b));
        g.drawRoundRect(0, 8, width - 1, height - 9, 16, 16);

        if (g.hitClip(0, 8, width, 26)) {
            g.setFont(LABEL);
            g.setColor(new Color(0x91b4ad));
            g.drawString("СИГНАЛ ГЕНЕРАТОРА", 16, 29);
            // Right-aligned, but never left of x = 205, so the caption cannot overlap the title.
            g.drawString(caption, Math.max(205, width - g.getFontMetrics().stringWidth(caption) - 16), 29);
        }

        int left = 16;
        int right = width - 16;
        int top = 40;
        int bottom = height - 12;
        g.setColor(GRID);
        for (int i = 0; i <= 10; i++) {
            int x = left + (right - left) * i / 10;
            g.drawLine(x, top, x, bottom);
        }
        for (int i = 0; i <= 4; i++) {
            int y = top + (bottom - top) * i / 4;
            g.drawLine(left, y, right, y);
        }

        double center = (top + bottom) / 2.0;
        // 0.43 of the plot height per unit means a full-scale ±1 trace spans 86 % of it.
        double scale = (bottom - top) * 0.43 * noiseZoom;
        // About 60 points per visible sine cycle, capped at one per pixel; silence needs one
        // segment, and live noise uses every stored sample.
        int samples = amplitude == 0 ? 1 : Math.max(1, Math.min(right - left, (int) Math.ceil(window * hz * 60)));
        if (liveNoise) samples = noiseTrace.length - 1;
        wave.reset();
        wave.moveTo(left, center - sample(0) * scale);
        for (int i = 1; i <= samples; i++) {
            double t = i / (double) samples;
            wave.lineTo(left + (right - left) * t, center - sample(t) * scale);
        }
        g.clipRect(left - 4, top - 4, right - left + 8, bottom - top + 8);
        // Wide-faint to narrow-bright passes draw the glow; the clip keeps the wide strokes inside
        // the plot frame.
        g.setColor(HALO);
        g.setStroke(WIDE);
        g.draw(wave);
        g.setColor(INNER_HALO);
        g.setStroke(MEDIUM);
        g.draw(wave);
        g.setColor(TRACE);
        g.setStroke(FINE);
        g.draw(wave);
        g.dispose();
    }
}
