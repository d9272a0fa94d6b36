/*
 * Draws an amplifier front panel and places its controls by hand. doLayout gives five modules and
 * two hint labels absolute bounds: one stacked column below 850 px width, two columns otherwise.
 * paintComponent draws the deck picture above the panel face, with tube glows whose strength comes
 * from the glow field. Callers construct the desk, call mount to add the children, set a level
 * with setLevel, and call animate each frame until it returns false; animate repaints only the
 * rectangle from deckBounds, which painting also uses.
 */
package studio.fenbefen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class ValveDesk extends JPanel {
    /**
     * Built once at class load at 512 px and scaled down to the badge size each time it is
     * painted.
     */
    private static final Image BRAND = Dial.icon(512);

    /**
     * Holder class delays reading the deck image until DECK is first used in deckBounds or
     * paintComponent, so a failed read surfaces at that first use.
     */
    private static final class Artwork {
        static final BufferedImage DECK = loadDeck();
    }

    /**
     * Deck image resampled to device pixel size; rebuilt only when that size changes.
     */
    private BufferedImage scaledDeck;
    private final JComponent[] modules;
    private final JLabel frequencyHint;
    private final JLabel volumeHint;
    /**
     * glow is the shown level and moves towards target in animate; target is clamped, so both stay
     * within 0 to 1.
     */
    private double glow;
    private double target;

    ValveDesk(JComponent frequencyHead, JComponent frequencyControl, JLabel frequencyHint, JComponent volumeHead,
              Dial volumeDial, JLabel volumeHint, JComponent settings) {
        // Order is fixed: doLayout addresses frequencyHead, frequencyControl, volumeHead,
        // volumeDial and settings as indices 0 to 4.
        this.modules = new JComponent[]{frequencyHead, frequencyControl, volumeHead, volumeDial, settings};
        this.frequencyHint = frequencyHint;
        this.volumeHint = volumeHint;
        setOpaque(false);
        setLayout(null);
    }

    /**
     * Children are added here rather than in the constructor, so mount must run before the panel
     * is laid out or shown.
     */
    void mount() {
        for (var module : modules) add(module);
        add(frequencyHint);
        add(volumeHint);
    }

    /**
     * Clamps the level, so 1.4 becomes 1 and −0.2 becomes 0.
     */
    void setLevel(double level) { target = Math.max(0, Math.min(1, level)); }

    /**
     * Returns true while glow is still moving, so the caller keeps ticking, and false once it has
     * settled.
     */
    boolean animate(double seconds) {
        if (target == glow) return false;
        // Exponential approach towards the target level with a 0.14 s time constant
        glow += (target - glow) * -Math.expm1(-seconds / 0.14);
        // The exponential step never lands exactly on target, so it snaps when close. For example,
        // with 0.14 s elapsed the factor is 1 − e⁻¹ ≈ 0.632, so glow goes from 0 to about 0.632 of
        // the way to 1.
        if (Math.abs(target - glow) < 0.0003) glow = target;
        // Only the tube glows depend on glow, so only the deck area is repainted.
        var rect = deckBounds();
        repaint(rect.x, rect.y, rect.width, rect.height);
        return glow != target;
    }

    double glow() { return glow; }

    @Override public void doLayout() {
        int width = getWidth(), height = getHeight();
        // Hiding the settings module switches to compact, where the frequency control module
        // takes the full row width.
        boolean compact = !modules[4].isVisible();
        // Narrow layout uses fixed y offsets whatever the height: frequency section from 220,
        // volume section from 725, and a 360 px settings block at 1220.
        if (width < 850) {
            modules[0].setBounds(24, 220, width - 48, 150);
            int controlWidth = compact ? width - 48 : 280;
            modules[1].setBounds((width - controlWidth) / 2, 380, controlWidth, 280);
            frequencyHint.setBounds(24, 665, width - 48, 24);
            modules[2].setBounds(24, 725, width - 48, 150);
            modules[3].setBounds((width - 280) / 2, 885, 280, 280);
            volumeHint.setBounds(24, 1170, width - 48, 24);
            modules[4].setBounds(24, 1220, width - 48, 360);
            return;
        }
        // The face starts at 32% of height, the same value deckBounds and paintComponent use in
        // the wide case, so the deck sits directly above it.
        int panelTop = (int) (height * 0.32);
        // At height 900 this gives min(160, 130) = 130.
        int topHeight = Math.min(160, (int) (height * 0.145));
        // A visible second child in the settings module needs the taller 214 px strip.
        boolean secondMode = modules[4].getComponentCount() > 1 && modules[4].getComponent(1).isVisible();
        // A hidden settings strip takes no height, so the middle row may grow into that space.
        int settingsHeight = modules[4].isVisible() ? (secondMode ? 214 : 180) : 0;
        int max = Math.min((int) (width * 0.27), (int) (height * 0.29));
        // The middle row is at most 29% of height and 27% of width, and short enough that it plus
        // 32 px for the hints ends above the settings strip. At 1200 × 900 with a one-row strip:
        // top 436, max 261, fit 900 − 180 − 14 − 436 − 32 = 238, so middle is 238.
        int fit = height - settingsHeight - 14 - (panelTop + topHeight + 18) - 32;
        int middle = Math.min(max, fit);
        // Column centres lie at 26% and 74% of width, and the top modules are 40% wide. At width
        // 1200 that gives left 312, right 888 and topWidth 480.
        int left = (int) (width * 0.26), right = width - left;
        int topWidth = (int) (width * 0.40);
        int top = panelTop + topHeight + 18;
        modules[0].setBounds(left - topWidth / 2, panelTop + 8, topWidth, topHeight);
        modules[2].setBounds(right - topWidth / 2, panelTop + 8, topWidth, topHeight);
        // In compact mode the frequency control spans the top module width instead of the square
        // middle size.
        int controlWidth = compact ? topWidth : middle;
        modules[1].setBounds(left - controlWidth / 2, top, controlWidth, middle);
        modules[3].setBounds(right - middle / 2, top, middle, middle);
        // Hints sit 3 px below the middle row and are 24 px tall, inside the 32 px that fit
        // reserves.
        frequencyHint.setBounds(left - topWidth / 2, top + middle + 3, topWidth, 24);
        volumeHint.setBounds(right - topWidth / 2, top + middle + 3, topWidth, 24);
        modules[4].setBounds(30, height - settingsHeight - 14, width - 60, settingsHeight);
    }

    /**
     * Scales the deck image uniformly so it fits both within width minus 32 and within the space
     * above the face. It is centred horizontally, with its bottom edge on the face top.
     */
    private Rectangle deckBounds() {
        int top = getWidth() < 850 ? 205 : (int) (getHeight() * 0.32);
        var board = Artwork.DECK;
        double ratio = Math.min((getWidth() - 32) / (double) board.getWidth(), top / (double) board.getHeight());
        int width = (int) (board.getWidth() * ratio), height = (int) (board.getHeight() * ratio);
        return new Rectangle((getWidth() - width) / 2, top - height, width, height);
    }

    /**
     * Square badge up to 112 px or 7.5% of width, centred, with its top at 57% of height;
     * paintComponent draws it only in the wide layout.
     */
    Rectangle badgeBounds() {
        int size = Math.min(112, (int) (getWidth() * 0.075));
        return new Rectangle((getWidth() - size) / 2, (int) (getHeight() * 0.57), size, size);
    }

    @Override protected void paintComponent(Graphics raw) {
        // Works on a copy so the hints, paint and clip set below never reach the caller's
        // Graphics; it is disposed on both return paths.
        var g = (Graphics2D) raw.create();
        Dial.antialias(g);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        int width = getWidth(), height = getHeight();
        var deck = deckBounds();
        g.setColor(new Color(0x101112));
        g.fillRoundRect(0, 0, width, height, 20, 20);
        // Clip matches the 20 px rounded background, so the deck and face corners stay rounded.
        g.clip(new RoundRectangle2D.Double(0, 0, width, height, 20, 20));
        // Skips all deck work when the repaint region does not touch it.
        if (g.hitClip(deck.x, deck.y, deck.width, deck.height)) {
            // Pixel size follows the transform scale, so the cache matches HiDPI output: a 600 ×
            // 200 deck at scale 1.5 gives a 900 × 300 cache. The minimum of 1 avoids a zero-sized
            // BufferedImage.
            int pixelWidth = Math.max(1, (int) Math.ceil(deck.width * g.getTransform().getScaleX()));
            int pixelHeight = Math.max(1, (int) Math.ceil(deck.height * g.getTransform().getScaleY()));
            if (scaledDeck == null || scaledDeck.getWidth() != pixelWidth || scaledDeck.getHeight() != pixelHeight) {
                scaledDeck = new BufferedImage(pixelWidth, pixelHeight, BufferedImage.TYPE_INT_ARGB_PRE);
                var pixels = scaledDeck.createGraphics();
                pixels.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                pixels.drawImage(Artwork.DECK, 0, 0, pixelWidth, pixelHeight, null);
                pixels.dispose();
            }
            g.drawImage(scaledDeck, deck.x, deck.y, deck.width, deck.height, null);
            // Tube positions are fractions of deck width and height: four large glows at 0.610
            // down and two small ones at 0.670.
            for (double x : new double[]{0.198, 0.353, 0.646, 0.800}) glow(g, deck, x, 0.610, false);
            for (double x : new double[]{0.460, 0.542}) glow(g, deck, x, 0.670, true);
        }
        int top = width < 850 ? 210 : (int) (height * 0.32);
        // Ends early when the clip lies entirely above the face, as with the deck-only repaints
        // from animate.
        if (!g.hitClip(0, top, width, height - top)) {
            g.dispose(); return;
        }
        g.setPaint(new LinearGradientPaint(0, top, width, height,
                new float[]{0f, 0.45f, 1f}, new Color[]{new Color(0x464744), new Color(0x292B2A), new Color(0x171918)}));
        g.fillRect(0, top, width, height - top);
        var clip = g.getClipBounds();
        // Scanlines stay on a 3 px grid counted from top, and drawing starts at the grid line at
        // or above clip.y. With top 288 and clip.y 301, first is 300, so partial repaints line up
        // with the rest.
        int first = top + Math.max(0, (clip.y - top) / 3) * 3;
        int last = Math.min(height, clip.y + clip.height);
        g.setColor(new Color(255, 255, 255, 5));
        for (int y = first; y < last; y += 3) g.drawLine(clip.x, y, clip.x + clip.width, y);
        g.setColor(new Color(0x90908A));
        // Light rule along the face top edge, then dark 9 px strips down both sides.
        g.drawLine(0, top, width, top);
        g.setColor(new Color(0x101210));
        g.fillRect(0, top, 9, height - top);
        g.fillRect(width - 9, top, 9, height - top);
        // Badge and two centred text lines appear only in the wide layout, 26 and 46 px below the
        // badge.
        if (width >= 850) {
            var badge = badgeBounds();
            g.drawImage(BRAND, badge.x, badge.y, badge.width, badge.height, null);
            g.setColor(new Color(0xD1C7B5));
            g.setFont(new Font("Segoe UI", Font.BOLD, 14));
            String title = "ЛАМПОВЫЙ";
            g.drawString(title, (width - g.getFontMetrics().stringWidth(title)) / 2, badge.y + badge.height + 26);
            g.setColor(new Color(0x9DA09B));
            g.setFont(new Font("Segoe UI", Font.PLAIN, 10));
            String sub = "УСИЛИТЕЛЬ";
            g.drawString(sub, (width - g.getFontMetrics().stringWidth(sub)) / 2, badge.y + badge.height + 46);
        }
        // Four screws at the corners, each a 7 px disc with a horizontal slot.
        for (int x : new int[]{16, width - 24}) {
            for (int y : new int[]{top + 12, height - 22}) {
                g.setColor(new Color(0x787B75));
                g.fillOval(x, y, 7, 7);
                g.setColor(new Color(0x1B1E1B));
                g.drawLine(x + 1, y + 3, x + 6, y + 3);
            }
        }
        g.dispose();
    }

    /**
     * Draws one tube as a radial gradient disc plus two short filament lines. Brightness uses the
     * square root of glow, so low levels show sooner: glow 0.25 gives eased 0.5 and alpha 117.
     */
    private void glow(Graphics2D g, Rectangle deck, double x, double y, boolean small) {
        if (glow <= 0.001) return;
        float cx = (float) (deck.x + x * deck.width);
        float cy = (float) (deck.y + y * deck.height);
        float radius = (float) (deck.width * (small ? 0.034 : 0.049));
        double eased = Math.sqrt(glow);
        int alpha = (int) (235 * eased);
        g.setPaint(new RadialGradientPaint(cx, cy, radius, new float[]{0f, 0.30f, 1f},
                new Color[]{new Color(255, 169, 54, alpha), new Color(255, 117, 24, (int) (alpha * 0.65)), new Color(255, 117, 24, 0)}));
        g.fill(new Ellipse2D.Float(cx - radius, cy - radius, radius * 2, radius * 2));
        // Filaments sit either side of the centre, reaching length above it and 0.2 × length
        // below, with a stroke at least 1 px wide.
        float offset = deck.width * (small ? 0.0025f : 0.004f), length = deck.height * (small ? 0.018f : 0.026f);
        g.setStroke(new BasicStroke(Math.max(1f, deck.width * 0.0017f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(255, 208, 132, (int) (255 * eased)));
        for (int sign : new int[]{-1, 1}) g.draw(new Line2D.Float(cx + sign * offset, cy - length, cx + sign * offset, cy + length * 0.2f));
    }

    /**
     * The image is read as a resource next to this class. A missing resource reaches ImageIO.read
     * as null and raises IllegalArgumentException, which is rethrown along with IOException.
     */
    private static BufferedImage loadDeck() {
        try { return ImageIO.read(ValveDesk.class.getResource("valve-deck.png")); }
        catch (IOException | IllegalArgumentException error) { throw new IllegalStateException("Не удалось открыть изображение усилителя", error); }
    }
}
