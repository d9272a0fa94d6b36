/*
 * A large radio button for one noise colour, drawn entirely by paintComponent with Swing's own
 * button painting turned off. It draws a gradient card, a red tint that fades with illumination,
 * an outline, a focus ring, a small logo badge, a check mark when selected, the title, and a
 * 15-bar spectrum that is flat for white noise and falling for the rest. Repeated animate calls
 * ease illumination toward the selection state, returning true while it still changes.
 */
package studio.fenbefen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JRadioButton;

/** Крупный переключатель цвета шума с изображением спектра. */
final class NoiseChoice extends JRadioButton {
    private static final Color SILVER = new Color(0xf0eee9);
    private static final Color ROSE = new Color(0xff909e);
    private static final Color RUBY = new Color(0xec495a);
    /**
     * Rendered once at 72 pixels by Dial.icon and scaled down when drawn.
     */
    private static final Image BADGE = Dial.icon(72);
    private static final Font TITLE = new Font("Segoe UI Semibold", Font.PLAIN, 21);
    private static final BasicStroke EDGE = new BasicStroke(1.2f);
    private static final BasicStroke EMPHASIS = new BasicStroke(2.2f, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND);

    private final NoiseGenerator.Color noise;
    private double illumination;

    NoiseChoice(NoiseGenerator.Color noise, boolean selected) {
        super(noise.title, selected);
        this.noise = noise;
        // Starts at its final value so a card doesn't fade in when created.
        illumination = selected ? 1 : 0;
        setOpaque(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setRolloverEnabled(true);
        setFont(TITLE);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setToolTipText(noise.description);
        getAccessibleContext().setAccessibleDescription(noise.description);
        addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent event) {
                // Scrolls the whole card into view when it gains focus, for example while tabbing
                // inside a scroll pane.
                scrollRectToVisible(new Rectangle(0, 0, getWidth(), getHeight()));
                repaint();
            }
            @Override public void focusLost(FocusEvent event) {
                repaint();
            }
        });
    }

    boolean animate(double seconds) {
        double target = isSelected() ? 1 : 0;
        if (illumination == target) return false;
        // Closes 1 − e^(−t/0.065) of the gap; a 16 ms frame closes about 22%, and the value snaps
        // within 0.005.
        illumination += (target - illumination) * -Math.expm1(-seconds / .065);
        if (Math.abs(illumination - target) < .005) illumination = target;
        repaint();
        return illumination != target;
    }

    @Override protected void paintComponent(Graphics gc) {
        Graphics2D g = (Graphics2D) gc.create();
        Dial.antialias(g);
        int width = getWidth(), height = getHeight();
        boolean tube = Controls.theme == Theme.TUBE;
        Color top = tube ? new Color(0x403a32) : new Color(0x34373f);
        Color bottom = tube ? new Color(0x1b1816) : new Color(0x181a1f);
        if (getModel().isRollover()) top = top.brighter();
        // Pressing replaces the top colour with the bottom one, flattening the gradient.
        if (getModel().isPressed()) top = bottom;
        // A 3-pixel inset leaves room for the 2.2-pixel selected outline.
        RoundRectangle2D.Float card = new RoundRectangle2D.Float(3, 3, width - 6, height - 6, 22, 22);
        g.setPaint(new GradientPaint(0, 0, top, 0, height, bottom));
        g.fill(card);
        if (illumination > 0) {
            // Tint alpha grows to 26 as illumination reaches 1.
            g.setColor(new Color(236, 73, 90, (int) (26 * illumination)));
            g.fill(card);
        }
        g.setColor(isSelected() ? RUBY : (tube ? new Color(0x817267) : new Color(0x5e636c)));
        g.setStroke(isSelected() ? EMPHASIS : EDGE);
        g.draw(card);
        if (hasFocus()) {
            g.setColor(Controls.INK);
            g.setStroke(EDGE);
            g.drawRoundRect(6, 6, width - 13, height - 13, 17, 17);
        }
        // Badge size is height/7 clamped to 15..22; a 140-pixel card gets 20.
        int badge = Math.max(15, Math.min(22, height / 7));
        int badgeX = width - 13 - badge, badgeY = 12;
        // The logo badge appears only on cards at least 100 pixels tall.
        if (height >= 100) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(BADGE, 13, 12, badge + 3, badge + 3, null);
        }
        if (isSelected()) {
            g.setColor(RUBY);
            g.fillOval(badgeX, badgeY, badge, badge);
            g.setStroke(EMPHASIS);
            g.setColor(new Color(0x161519));
            Path2D tick = new Path2D.Float();
            tick.moveTo(badgeX + badge * .24, badgeY + badge * .50);
            tick.lineTo(badgeX + badge * .43, badgeY + badge * .68);
            tick.lineTo(badgeX + badge * .76, badgeY + badge * .32);
            g.draw(tick);
        }
        // Font size is the smallest of 25, width/7.4 and height/5.4, but at least 15; a 148×140
        // card gets 20.
        float fontSize = Math.min(25f, Math.min(width / 7.4f, height / 5.4f));
        g.setFont(TITLE.deriveFont(Math.max(15f, fontSize)));
        FontMetrics metrics = g.getFontMetrics();
        int titleBase = height - Math.max(12, height / 9) - metrics.getDescent();
        g.setColor(Controls.INK);
        g.drawString(getText(), (width - metrics.stringWidth(getText())) / 2f, titleBase);
        int eqWidth = Math.min(168, (int) (width * .74));
        int eqX = (width - eqWidth) / 2;
        // The spectrum sits above the title's ascent with a gap of at least 7; its height is
        // capped at 39% of the card and limited to the space below the badge row, but never below
        // 8.
        int eqBottom = titleBase - metrics.getAscent() - Math.max(7, height / 13);
        double eqHeight = Math.min(height * .39, Math.max(8, eqBottom - badge - 12));
        Color eqTop = noise == NoiseGenerator.Color.WHITE ? SILVER : ROSE;
        g.setPaint(new GradientPaint(0, (float) (eqBottom - eqHeight), eqTop,
                0, eqBottom, eqTop.darker()));
        int bars = 15;
        double barWidth = (double) eqWidth / bars;
        for (int bar = 0; bar < bars; bar++) {
            // White bars stand at 83% of the spectrum height; others fall linearly from 98% to
            // 25%, so bar 7 reaches 61.5%. No bar is shorter than 3 pixels, and each fills 62% of
            // its slot.
            double rel = Math.max(3, (noise == NoiseGenerator.Color.WHITE
                    ? .83 : .98 - .73 * ((double) bar / (bars - 1))) * eqHeight);
            g.fill(new RoundRectangle2D.Double(eqX + bar * barWidth, eqBottom - rel,
                    barWidth * .62, rel, 2, 2));
        }
        g.dispose();
    }
}
