/*
 * Shared look for the UI: mutable static colours that useTheme copies from a Theme, a font
 * factory, and factories and custom-painted subclasses for buttons, a self-sizing numeric readout,
 * rounded panels, text fields, a switch-style checkbox and a volume slider. Paint code reads the
 * static colours and the theme each time it paints, so after useTheme a repaint picks up the new
 * values. Colours handed to setters at construction, such as backgrounds, foregrounds and a
 * Button's outline, keep the values current at that time until reset.
 */
package studio.fenbefen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicSliderUI;

final class Controls {
    /**
     * Starting colours used until useTheme runs, after which every field holds the values of the
     * chosen theme.
     */
    static Color BG = new Color(0x101113), PANEL = new Color(0x1A1C20), BORDER = new Color(0x2B2E34);
    static Color INK = new Color(0xF2EFEA), MUTED = new Color(0x8C9099), ACCENT = new Color(0xED5360), CREAM = new Color(0xE9E3DA);
    static Theme theme = Theme.STUDIO;
    static void useTheme(Theme t) {
        // CREAM takes the theme's primary colour.
        theme = t; BG=t.bg; PANEL=t.panel; BORDER=t.border; INK=t.ink; MUTED=t.muted; ACCENT=t.accent; CREAM=t.primary;
    }

    static JLabel label(String text, int size, Color color) {
        JLabel l = new JLabel(text); l.setFont(font(size)); l.setForeground(color);
        // The inkRole property tags the label by whether its colour equals the current INK; any
        // other colour, ACCENT included, is tagged muted.
        l.putClientProperty("inkRole", color.equals(INK) ? "ink" : "muted"); return l;
    }
    /**
     * A new Font on every call; AWT substitutes a default face if Segoe UI is not installed.
     */
    static Font font(int size) { return new Font("Segoe UI", Font.PLAIN, size); }
    /**
     * True draws a filled 10×10 square and false a right-pointing triangle, both in the host
     * component's foreground colour.
     */
    static Icon playbackIcon(boolean play) {
        return new Icon() {
            @Override public int getIconWidth() { return 12; }
            @Override public int getIconHeight() { return 12; }
            @Override public void paintIcon(Component c, Graphics g, int x, int y) { Graphics2D g2 = (Graphics2D) g.create(); Dial.antialias(g2); g2.setColor(c.getForeground());
                if (play) g2.fillRect(x+1,y+1,10,10); else g2.fillPolygon(new int[]{x+1,x+11,x+1}, new int[]{y,y+6,y+12}, 3); g2.dispose(); }
        };
    }

    static class Button extends JButton {
        private final int radius; private Color outline = BORDER;
        Button(String text, int radius) {
            super(text); this.radius = radius; setFont(font(14)); palette(PANEL, INK, BORDER); setBorder(new EmptyBorder(0, 8, 0, 8));
            setContentAreaFilled(false); setFocusPainted(false); setOpaque(false); setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        /**
         * A null outline draws no border unless the button has focus, which always shows an ACCENT
         * border.
         */
        void palette(Color bg, Color fg, Color outline) { setBackground(bg); setForeground(fg); this.outline = outline; repaint(); }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create(); Dial.antialias(g2); int r = theme.radius(radius);
            // Arc sizes are diameters, hence 2*r, where r is the radius after the theme has
            // adjusted it.
            g2.setColor(getModel().isPressed() ? getBackground().darker() : getBackground()); g2.fillRoundRect(0,0,getWidth()-1,getHeight()-1,2*r,2*r);
            if (hasFocus() || outline != null) { g2.setColor(hasFocus() ? ACCENT : outline); g2.drawRoundRect(0,0,getWidth()-1,getHeight()-1,2*r,2*r); }
            // The label and icon are drawn after the fill so they sit on top; content-area filling
            // was switched off in the constructor so the look-and-feel does not paint over the
            // shape.
            g2.dispose(); super.paintComponent(g);
        }
    }

    static final class NumericReadout extends Button {
        private static final Font FACE = new Font("Segoe UI Semibold", Font.PLAIN, 100);
        NumericReadout(String text) { super(text, 12); }
        @Override public void setBounds(int x, int y, int width, int height) {
            // Only a real size change refits the font; moving the button does not.
            boolean resized = width != getWidth() || height != getHeight();
            super.setBounds(x, y, width, height);
            if (resized) fit();
        }
        @Override public void setText(String text) { super.setText(text); fit(); }
        /**
         * Measures the text in the 100-point face and scales linearly. Example: available width
         * 200 and text width 400 give byWidth 50; available height 60 and line height 133 give
         * byHeight 45; the size is 45, clamped to 1–100.
         */
        private void fit() {
            // Skipped until the button has a size, since the fit is redone by setBounds once
            // layout gives one.
            if (getWidth() <= 0 || getHeight() <= 0 || getText() == null) return;
            Insets insets = getInsets();
            // The extra 2 pixels keep the text clear of the painted outline.
            int availableWidth = getWidth() - insets.left - insets.right - 2;
            int availableHeight = getHeight() - insets.top - insets.bottom - 2;
            FontMetrics metrics = getFontMetrics(FACE);
            // Math.max guards empty text, whose zero width would divide by zero; the height limit
            // then decides.
            int byWidth = 100 * availableWidth / Math.max(1, metrics.stringWidth(getText()));
            int byHeight = 100 * availableHeight / metrics.getHeight();
            int size = Math.max(1, Math.min(100, Math.min(byWidth, byHeight)));
            // The name check forces the switch from the initial font(14) face even when the
            // computed size happens to be 14.
            if (getFont().getSize() != size || !getFont().getName().equals(FACE.getName())) setFont(FACE.deriveFont((float) size));
        }
    }

    static final class Surface extends JPanel {
        private final Color edge; private final int radius;
        Surface(Color bg, Color edge, int radius) { this.edge = edge; this.radius = radius; setOpaque(false); setBackground(bg); }
        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create(); Dial.antialias(g2); int r = theme.radius(radius);
            RoundRectangle2D.Double rr = new RoundRectangle2D.Double(0,0,getWidth()-1,getHeight()-1,r*2,r*2);
            // Clipping to the rounded shape keeps the textures below from spilling past the
            // corners.
            g2.setColor(getBackground()); g2.fill(rr); g2.clip(rr);
            // The tube theme paints a diagonal gradient over the background, faint lines every 3
            // pixels, and two valves only on panels flagged as instrument that are larger than
            // 500×360.
            if (theme == Theme.TUBE) {
                g2.setPaint(new GradientPaint(0,0,new Color(0x302B23),getWidth(),getHeight(),new Color(0x191815)));
                g2.fill(rr); g2.setColor(new Color(255,235,205,5));
                for (int y=0;y<getHeight();y+=3) g2.drawLine(0,y,getWidth(),y);
                if (Boolean.TRUE.equals(getClientProperty("instrument")) && getWidth()>500 && getHeight()>360) {
                    valve(g2, 42, (int)(getHeight()*0.62)); valve(g2, getWidth()-42, (int)(getHeight()*0.62));
                }
            } else if (theme.style == 1) {
                // Short diagonal ticks on an 8-pixel grid, each row offset by 4 from the last: row
                // y=0 starts at x=0, row y=8 at x=4.
                g2.setColor(new Color(255,255,255,7)); for (int y=0;y<getHeight();y+=8) for (int x=(y/8%2)*4;x<getWidth();x+=8) g2.drawLine(x,y,x+3,y+3);
            } else if (theme.style == 3) {
                g2.setColor(new Color(255,255,255,8)); for (int y=0;y<getHeight();y+=3) g2.drawLine(0,y,getWidth(),y);
            } else if (theme.style == 4) {
                g2.setColor(new Color(0,0,0,18)); for (int y=0;y<getHeight();y+=5) g2.drawLine(0,y,getWidth(),y);
            }
            // edge only switches the outline on or off; the line is drawn in the current BORDER
            // colour.
            if (edge != null) { g2.setColor(BORDER); g2.drawRoundRect(0,0,getWidth()-1,getHeight()-1,r*2,r*2); }
            if (edge != null && theme == Theme.TUBE) {
                // Highlight along the top and shadow along the bottom, inset 26 pixels from each
                // side.
                g2.setColor(new Color(213,178,121,100)); g2.drawLine(26,2,getWidth()-27,2); g2.setColor(new Color(0,0,0,110)); g2.drawLine(26,getHeight()-3,getWidth()-27,getHeight()-3);
            }
            g2.dispose();
        }
    }

    /**
     * Draws one valve with its origin moved to (cx, baseY): a radial glow of radius 57, a dark
     * base below, a rounded glass body, an inner block with two filament lines, and a faint
     * highlight stripe.
     */
    private static void valve(Graphics2D g, int cx, int baseY) {
        Graphics2D v = (Graphics2D) g.create(); v.translate(cx, baseY);
        v.setPaint(new RadialGradientPaint(0,0,57,new float[]{0f,.5f,1f},new Color[]{new Color(255,170,66,32),new Color(255,170,66,12),new Color(255,170,66,0)}));
        v.fillOval(-57,-57,114,114); v.setColor(new Color(0x151411)); v.fillRoundRect(-22,37,44,14,5,5);
        v.setPaint(new LinearGradientPaint(-21,0,21,0,new float[]{0f,.2f,.6f,1f},new Color[]{new Color(170,161,140,38),new Color(225,220,201,55),new Color(55,50,41,30),new Color(180,168,141,35)}));
        v.fillRoundRect(-20,-48,40,86,22,22); v.setColor(new Color(202,189,163,80)); v.drawRoundRect(-20,-48,40,86,22,22);
        v.setColor(new Color(0x403A2E)); v.fillRoundRect(-12,-23,24,48,3,3);
        v.setStroke(new BasicStroke(1.3f)); v.setColor(new Color(0xE2A354)); v.drawLine(-5,-15,-5,25); v.drawLine(5,-15,5,25);
        v.setColor(new Color(255,224,175,170)); v.drawLine(-4,25,4,25); v.setColor(new Color(255,255,255,35)); v.drawLine(-13,-34,-13,25); v.dispose();
    }

    /**
     * The border reads ACCENT and BORDER at paint time, so it turns ACCENT while the field has
     * focus; insets leave 10 pixels of padding on the left and right.
     */
    static JTextField number(String text, String accessibleName) {
        JTextField f = new JTextField(text); f.getAccessibleContext().setAccessibleName(accessibleName); f.setFont(font(20)); f.setForeground(INK); f.setCaretColor(INK); f.setBackground(PANEL); f.setSelectionColor(new Color(0x713944)); f.setSelectedTextColor(INK);
        f.setBorder(new AbstractBorder() {
            public Insets getBorderInsets(Component c, Insets i) { i.set(0,10,0,10); return i; }
            public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) { g.setColor(c.hasFocus() ? ACCENT : BORDER); g.drawRoundRect(x,y,w-1,h-1,12,12); }
        }); return f;
    }
    /**
     * Starts selected, with the label on the left; the icon draws a 34×14 track and a 20-pixel
     * knob at x+16 when selected and at x when not, in MUTED while disabled.
     */
    static JCheckBox toggle(String text) {
        JCheckBox b = new JCheckBox(text, true); b.setHorizontalTextPosition(SwingConstants.LEFT); b.setIconTextGap(7); b.setFont(font(12)); b.setForeground(INK); b.setOpaque(false);
        b.setIcon(new Icon() {
            public int getIconWidth() { return 36; } public int getIconHeight() { return 20; }
            public void paintIcon(Component c, Graphics g, int x, int y) { Graphics2D g2 = (Graphics2D) g.create(); Dial.antialias(g2); g2.setColor(b.isSelected() ? ACCENT.darker() : BORDER); g2.fillRoundRect(x+1,y+3,34,14,14,14); g2.setColor(b.isEnabled() ? CREAM : MUTED); g2.fillOval(x+(b.isSelected()?16:0),y,20,20); g2.dispose(); }
        }); return b;
    }
    /**
     * Range 0–100, starting at 15.
     */
    static JSlider volume() {
        JSlider s = new JSlider(0,100,15);
        s.getAccessibleContext().setAccessibleName("Громкость"); s.setOpaque(false);
        s.setUI(new BasicSliderUI(s) {
            protected Dimension getThumbSize() { return new Dimension(14,14); }
            // The light segment runs from the track start to the thumb centre, so it shows the
            // current value; Math.max keeps its width from going negative.
            public void paintTrack(Graphics g) { Graphics2D g2=(Graphics2D)g.create(); int cx=thumbRect.x+thumbRect.width/2, cy=trackRect.y+trackRect.height/2; g2.setColor(new Color(0x454549)); g2.fillRect(trackRect.x,cy-1,trackRect.width,2); g2.setColor(new Color(0xB8B1A9)); g2.fillRect(trackRect.x,cy-1,Math.max(0,cx-trackRect.x),2); g2.dispose(); }
            public void paintThumb(Graphics g) { Graphics2D g2=(Graphics2D)g.create(); Dial.antialias(g2); g2.setColor(CREAM); g2.fillOval(thumbRect.x,thumbRect.y,thumbRect.width,thumbRect.height); g2.dispose(); }
            // A click in the track jumps straight to the clicked value instead of stepping by
            // blocks; if the mouse position is not available, nothing changes.
            protected void scrollDueToClickInTrack(int dir) { Point p = slider.getMousePosition(); if (p != null) slider.setValue(valueForXPosition(p.x)); }
        }); return s;
    }
    /**
     * Holds only static members, so no instances are made.
     */
    private Controls() {}
}
