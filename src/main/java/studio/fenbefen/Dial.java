/*
 * A rotary control that maps a position from 0 to 1 onto a 270° scale and turns mouse drags, wheel
 * turns, arrow keys and accessibility requests into values for a callback. Volume dials report
 * percent linearly; other dials report frequency logarithmically, from 20 Hz at 0 to 20 kHz at 1.
 * The owner feeds the accepted value back through showValue, which sets position, and repeated
 * animate calls ease displayed toward it for painting. paintComponent composites two cached images
 * from renderLayer: an unlit base and a fully lit scale clipped to an arc. A logo shape read from
 * a path resource is drawn on the knob and reused by icon.
 */
package studio.fenbefen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;
import java.util.function.DoubleConsumer;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleValue;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Круговой регулятор со шкалой в 270°. */
final class Dial extends JComponent {
    /**
     * Loaded during class initialisation, so a missing resource makes requireNonNull throw and the
     * class fails to load.
     */
    private static final Path2D BRAND = loadBrand();
    private static final BasicStroke ROUND = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    /**
     * Gradient coordinates are in the dial's own space: origin at the centre, 312 units across.
     */
    private static final Paint EDGE = new LinearGradientPaint(-90, -130, 80, 130,
            new float[] {0, .30f, .72f, 1}, colors(0x93959A, 0x35373C, 0x111215, 0x5D6066));
    private static final Paint FACE = new RadialGradientPaint(-35, -70, 225,
            new float[] {0, .50f, 1}, colors(0x36383D, 0x232529, 0x16171A));
    private static final Paint LACQUER = new LinearGradientPaint(-70, -90, 60, 100,
            new float[] {0, .35f, 1}, colors(0xFF6970, 0xE41D30, 0xAD1221));

    /**
     * Receives hertz, or percent for a volume dial. The dial never moves its own position; the
     * owner must call showValue with the accepted value.
     */
    private final DoubleConsumer onChange;
    /**
     * Run on a click without a drag, and on Enter or Space.
     */
    private final Runnable exact;
    private final boolean volumeControl;
    /**
     * Positions run from 0 at the left end of the scale to 1 at the right. displayed stays NaN
     * until the first showValue, and paint falls back to position until then.
     */
    private double position, displayed = Double.NaN;
    /**
     * Both images are rendered at the current backing size; cachedTheme records the theme they
     * were built with so paintComponent can tell when they are stale.
     */
    private BufferedImage dialBase, litScale;
    private Theme cachedTheme;
    /**
     * Angle of the previous drag event, in radians, so each event adds only the rotation since the
     * last one.
     */
    private double lastAngle;
    /**
     * Null while no left-button gesture is in progress; mouseDragged ignores events until a press
     * sets it.
     */
    private Point pressed;
    private boolean dragged;

    Dial(DoubleConsumer onChange, Runnable exact) {
        this(onChange, exact, false);
    }

    Dial(DoubleConsumer onChange, Runnable exact, boolean volumeControl) {
        this.onChange = onChange;
        this.exact = exact;
        this.volumeControl = volumeControl;
        setFocusable(true);
        setToolTipText("Поверните мышью или нажмите для точного ввода");

        addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent event) { repaint(); }
            @Override public void focusLost(FocusEvent event) { repaint(); }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent event) {
                if (!isEnabled() || event.getButton() != MouseEvent.BUTTON1) return;
                requestFocusInWindow();
                pressed = event.getPoint();
                lastAngle = angle(event);
                dragged = false;
            }

            @Override public void mouseDragged(MouseEvent event) {
                if (pressed == null || !isEnabled()) return;
                // Movement over 5 pixels turns the gesture into a drag until the next press; a
                // smaller movement still counts as a click on release.
                if (pressed.distance(event.getPoint()) > 5) dragged = true;
                if (!dragged) return;
                double angle = angle(event);
                double radius = event.getPoint().distance(getWidth() / 2.0, getHeight() / 2.0);
                // Drags within 12% of the smaller side from the centre are ignored, because the
                // angle swings wildly there; lastAngle is still updated so the next move doesn't
                // jump.
                if (radius > Math.min(getWidth(), getHeight()) * .12) {
                    // IEEEremainder wraps the angle difference into [-π, π], so crossing the ±π
                    // seam of atan2 gives a small step; dividing by 270° in radians makes a full
                    // sweep equal 1. Example: 3.1 to -3.1 gives -6.2, wrapped to about 0.083, so
                    // position rises by about 0.0177.
                    change(position + Math.IEEEremainder(
                            angle - lastAngle, Math.PI * 2) / Math.toRadians(270));
                }
                lastAngle = angle;
            }

            @Override public void mouseReleased(MouseEvent event) {
                // A release outside the component cancels the click.
                boolean click = pressed != null && !dragged && isEnabled() && contains(event.getPoint());
                pressed = null;
                if (click) exact.run();
            }

            @Override public void mouseWheelMoved(MouseWheelEvent event) {
                if (!isEnabled()) return;
                // Positive rotation lowers the position; one notch is 0.001 for volume (0.1
                // percent) and 0.01 for frequency.
                change(position - event.getPreciseWheelRotation() * (volumeControl ? .001 : .01));
                event.consume();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);

        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER || event.getKeyCode() == KeyEvent.VK_SPACE) {
                    exact.run();
                    event.consume();
                } else if (event.getKeyCode() == KeyEvent.VK_LEFT || event.getKeyCode() == KeyEvent.VK_RIGHT) {
                    // Each arrow press moves 0.001 for volume or 0.002 for frequency.
                    change(position + (event.getKeyCode() == KeyEvent.VK_RIGHT ? 1 : -1)
                            * (volumeControl ? .001 : .002));
                    event.consume();
                }
            }
        });
    }

    void showValue(double value) {
        // Inverts the mapping in change: 632.5 Hz gives log(31.6)/log(1000), about 0.5, and 45.7
        // percent gives 0.457. The result isn't clamped here.
        position = volumeControl ? value / 100 : Math.log(value / 20) / Math.log(1000);
        // The first value snaps displayed into place so the dial doesn't sweep in from an unset
        // state.
        if (Double.isNaN(displayed)) displayed = position;
    }

    /**
     * Returns true while the needle is still moving, so the caller knows to keep scheduling
     * frames.
     */
    boolean animate(double seconds) {
        if (Double.isNaN(displayed) || displayed == position) return false;
        // Closes 1 − e^(−t/0.055) of the gap, a 55 ms time constant; a 16 ms frame closes about
        // 25% of the remaining distance.
        displayed += (position - displayed) * -Math.expm1(-seconds / .055);
        // Snaps when the gap falls below 0.00015, so the approach ends in a finite number of
        // steps.
        if (Math.abs(position - displayed) < .00015) displayed = position;
        repaint();
        return displayed != position;
    }

    private double angle(MouseEvent event) {
        // Angle of the pointer about the component centre; with y pointing down, clockwise motion
        // increases it.
        return Math.atan2(event.getY() - getHeight() / 2.0, event.getX() - getWidth() / 2.0);
    }

    private void change(double value) {
        // Clamped to the scale ends; at 1 frequency gives 20 · 1000 = 20000 Hz.
        value = Math.max(0, Math.min(1, value));
        // Volume is rounded to 0.1 percent: 0.4567 gives 45.7. Frequency inverts the mapping in
        // showValue.
        onChange.accept(volumeControl
                ? Math.round(value * 1000) / 10.0
                : 20 * Math.pow(1000, value));
    }

    @Override public AccessibleContext getAccessibleContext() {
        // Created lazily on first request; the name is set only then.
        if (accessibleContext == null) {
            accessibleContext = new AccessibleDial();
            accessibleContext.setAccessibleName(volumeControl
                    ? "Регулятор громкости, проценты" : "Регулятор частоты R\u00b2V");
        }
        return accessibleContext;
    }

    private final class AccessibleDial extends AccessibleJComponent implements AccessibleValue {
        @Override public AccessibleRole getAccessibleRole() { return AccessibleRole.SLIDER; }
        @Override public AccessibleValue getAccessibleValue() { return this; }
        @Override public Number getCurrentAccessibleValue() {
            // Derived from position with the same mappings as change, but unrounded.
            return volumeControl ? position * 100 : 20 * Math.pow(1000, position);
        }
        @Override public Number getMinimumAccessibleValue() {
            return volumeControl ? 0 : 20;
        }
        @Override public Number getMaximumAccessibleValue() {
            return volumeControl ? 100 : 20000;
        }
        @Override public boolean setCurrentAccessibleValue(Number value) {
            if (value == null || !isEnabled()) return false;
            double requested = value.doubleValue();
            // Out-of-range requests are refused. An accepted value is passed to onChange
            // unconverted and later on the event thread, so the dial itself moves only after the
            // owner calls showValue.
            if (requested < (volumeControl ? 0 : 20) || requested > (volumeControl ? 100 : 20000)) return false;
            // Вспомогательные технологии вызывают это значение из собственного потока.
            SwingUtilities.invokeLater(() -> {
                // Enablement is checked again because it may change before the queued task runs.
                if (isEnabled()) onChange.accept(requested);
            });
            return true;
        }
    }

    @Override protected void paintComponent(Graphics gc) {
        // Works on a copy so the translate and scale don't leak into the caller's graphics.
        Graphics2D g = (Graphics2D) gc.create();
        antialias(g);
        g.translate(getWidth() / 2.0, getHeight() / 2.0);
        // Fits the 312-unit design square to the smaller side; a zero-sized component gives scale
        // 0 and nothing is drawn.
        double scale = Math.min(getWidth(), getHeight()) / 312.0;
        if (scale <= 0) {
            g.dispose();
            return;
        }
        g.scale(scale, scale);
        // Backing pixels span the 312 units under the full device transform, including display
        // scaling. Example: a 156-pixel dial at 200% has scaleX 2 · 0.5 = 1, giving 312 pixels and
        // keeping the cached images sharp.
        int backingSize = Math.max(1, (int) Math.ceil(312
                * Math.abs(g.getTransform().getScaleX())));
        // Rebuilt when the theme object changes or the backing size no longer matches.
        if (dialBase == null || cachedTheme != Controls.theme
                || dialBase.getWidth() != backingSize) {
            dialBase = renderLayer(backingSize, false);
            litScale = renderLayer(backingSize, true);
            cachedTheme = Controls.theme;
        }
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Drawn at 312 units whatever the backing size, with bilinear filtering when the two
        // differ.
        g.drawImage(dialBase, -156, -156, 312, 312, null);
        double amount = Double.isNaN(displayed) ? position : displayed;
        if (amount > 0) {
            Graphics2D clipped = (Graphics2D) g.create();
            // Заранее окрашенная шкала открывается по дуге
            // до текущего положения.
            clipped.clip(new Arc2D.Double(-155, -155, 310, 310,
                    -134.5, -270 * amount - .5, Arc2D.PIE));
            clipped.drawImage(litScale, -156, -156, 312, 312, null);
            clipped.dispose();
        }
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(levelColor(amount));
        // The pointer uses the same angle convention, where 135° is bottom-left and 270° is the
        // top, spanning radii 108 to 115.
        drawTick(g, 135 + 270 * amount, 108, 115);
        // End labels are drawn only when the component is taller than 190 pixels, below each end
        // of the scale.
        if (getHeight() > 190) {
            g.setFont(Controls.font(14));
            g.setColor(Controls.MUTED);
            drawCentered(g, volumeControl ? "0 %" : "20 Гц", -100);
            drawCentered(g, volumeControl ? "100 %" : "20 кГц", 100);
        }
        // A dashed ring inside the scale marks keyboard focus, in the current level colour.
        if (hasFocus()) {
            g.setColor(levelColor(amount));
            g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                    1, new float[] {3, 5}, 0));
            g.draw(new Ellipse2D.Double(-128, -128, 256, 256));
        }
        g.dispose();
    }

    private BufferedImage renderLayer(int size, boolean highlighted) {
        // Premultiplied ARGB with a transparent background, so the layers composite over whatever
        // lies beneath.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D layer = image.createGraphics();
        antialias(layer);
        layer.translate(size / 2.0, size / 2.0);
        layer.scale(size / 312.0, size / 312.0);
        // 61 ticks, 4.5° apart, cover 270°; every tenth tick is longer and thicker.
        for (int step = 0; step <= 60; step++) {
            double angle = 135 + step * 4.5;
            layer.setColor(highlighted ? levelColor(step / 60.0) : new Color(0x42454B));
            layer.setStroke(step % 10 == 0 ? new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) : ROUND);
            drawTick(layer, angle, 140, step % 10 == 0 ? 150 : 146);
        }
        // The lit layer holds only coloured ticks and a coloured track and returns before the knob
        // body, so the clipped overlay reveals just the scale.
        if (highlighted) {
            layer.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // 180 segments of 1.5° each, coloured by their start fraction, approximate a colour
            // gradient along the track.
            for (int step = 0; step < 180; step++) {
                layer.setColor(levelColor(step / 180.0));
                layer.draw(new Arc2D.Double(-133, -133, 266, 266,
                        -135 - step * 1.5, -1.5, Arc2D.OPEN));
            }
            layer.dispose();
            return image;
        }
        layer.setStroke(new BasicStroke(1.5f));
        layer.setColor(new Color(0x34363A));
        layer.draw(new Arc2D.Double(-133, -133, 266, 266, -135, -270, Arc2D.OPEN));
        // Shadow ellipse shifted 10 units down, with 0xB5 alpha out to 84% of the radius, then
        // fading to transparent.
        layer.setPaint(new RadialGradientPaint(0f, 10f, 136f,
                new float[] {0f, .84f, 1f},
                new Color[] {new Color(0xB5000000, true), new Color(0xB5000000, true),
                        new Color(0x00000000, true)}));
        layer.fill(new Ellipse2D.Double(-136, -126, 272, 272));
        // Reads the same theme that paintComponent stores in cachedTheme after both layers are
        // rendered.
        boolean tube = Controls.theme == Theme.TUBE;
        if (tube) {
            layer.setPaint(new RadialGradientPaint(0f, 0f, 136f,
                    new float[] {0f, .80f, 1f}, new Color[] {
                        new Color(225, 158, 66, 0), new Color(225, 158, 66, 20),
                        new Color(225, 158, 66, 0)}));
            layer.fill(new Ellipse2D.Double(-136, -136, 272, 272));
        }
        Paint edge = tube ? new LinearGradientPaint(-90, -130, 80, 130,
                new float[] {0, .30f, .72f, 1}, colors(0xF3F5F5, 0x889197,
                        0x363D42, 0xE0E4E6)) : EDGE;
        Paint face = tube ? new LinearGradientPaint(-115, -90, 115, 90,
                new float[] {0, .18f, .38f, .52f, .72f, 1}, colors(0xA4AEB4,
                        0xF5F6F6, 0xB4BEC4, 0xE3E7E9, 0x929DA5, 0xE9EDEF))
                : FACE;
        fillCircle(layer, edge, 123);
        fillCircle(layer, face, 119);
        layer.setStroke(new BasicStroke(.45f));
        layer.setColor(new Color(0x09000000, true));
        // Near-transparent concentric rings every 2 units, from radius 25 to 115, over the face.
        for (int radius = 25; radius < 116; radius += 2) {
            layer.draw(new Ellipse2D.Double(-radius, -radius, radius * 2, radius * 2));
        }
        layer.setColor(tube ? new Color(0xF4F7F8) : new Color(0x52545A));
        layer.setStroke(new BasicStroke(.6f));
        layer.draw(new Ellipse2D.Double(-118, -118, 236, 236));
        // The logo is drawn at 70%: first a dark copy 4 units lower as a shadow, then the lacquer
        // fill on top.
        Graphics2D logo = (Graphics2D) layer.create();
        logo.scale(.7, .7);
        logo.translate(0, 4);
        logo.setColor(new Color(0x48090F));
        logo.fill(BRAND);
        logo.translate(0, -4);
        logo.setPaint(LACQUER);
        logo.fill(BRAND);
        logo.dispose();
        layer.dispose();
        return image;
    }

    private Color levelColor(double amount) {
        double level = Math.max(0, Math.min(1, amount));
        // Hue falls linearly to 0 (red) at full scale, starting from 0.36 for volume or 0.58 for
        // frequency; frequency at 0.5 gives hue 0.29. The clamp keeps out-of-range positions
        // valid.
        double hue = (volumeControl ? .36 : .58) * (1 - level);
        return Color.getHSBColor((float) hue, .72f, .96f);
    }

    static void antialias(Graphics2D drawing) {
        drawing.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        drawing.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** Значок: логотип на тёмной скруглённой подложке. */
    static BufferedImage icon(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D icon = image.createGraphics();
        antialias(icon);
        icon.setColor(new Color(0x101113));
        // The corner arc is a fifth of the size, and the logo is scaled from a 256-unit design
        // square.
        icon.fillRoundRect(0, 0, size, size, size / 5, size / 5);
        icon.translate(size / 2.0, size / 2.0);
        icon.scale(size / 256.0, size / 256.0);
        icon.setPaint(LACQUER);
        icon.fill(BRAND);
        icon.dispose();
        return image;
    }

    private static void fillCircle(Graphics2D graphics, Paint paint, int radius) {
        graphics.setPaint(paint);
        graphics.fill(new Ellipse2D.Double(-radius, -radius, radius * 2, radius * 2));
    }

    private static void drawCentered(Graphics2D graphics, String text, int x) {
        // Centred horizontally on x with a fixed baseline at y = 154 in dial units.
        graphics.drawString(text, x - graphics.getFontMetrics().stringWidth(text) / 2f, 154);
    }

    /**
     * Degrees run clockwise from +x because y points down.
     */
    private static void drawTick(Graphics2D graphics, double degrees, int from, int to) {
        double radians = Math.toRadians(degrees);
        double cosine = Math.cos(radians), sine = Math.sin(radians);
        graphics.draw(new Line2D.Double(cosine * from, sine * from, cosine * to, sine * to));
    }

    private static Color[] colors(int... rgb) {
        Color[] colors = new Color[rgb.length];
        // Color(int) ignores any alpha bits, so every gradient stop is opaque.
        for (int index = 0; index < rgb.length; index++) colors[index] = new Color(rgb[index]);
        return colors;
    }

    private static Path2D loadBrand() {
        // Even-odd winding lets inner contours cut holes in the logo.
        Path2D shape = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        try (Scanner command = new Scanner(Objects.requireNonNull(
                Dial.class.getResourceAsStream("brand.path")))) {
            // Tokens are M x y, L x y or Z separated by whitespace; the root locale fixes the
            // decimal point, and a bad number makes nextDouble throw.
            command.useLocale(Locale.ROOT);
            while (command.hasNext()) switch (command.next()) {
                case "M" -> shape.moveTo(command.nextDouble(), command.nextDouble());
                case "L" -> shape.lineTo(command.nextDouble(), command.nextDouble());
                case "Z" -> shape.closePath();
                default -> throw new IllegalStateException("Повреждён контур логотипа");
            }
        }
        return shape;
    }
}
