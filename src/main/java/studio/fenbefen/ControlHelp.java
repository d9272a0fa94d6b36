/*
 * A read-only, non-focusable wrapping text area that shows the tooltip text of the bound control
 * under the mouse or holding keyboard focus, or a fallback text when neither applies. bind
 * attaches one shared mouse listener and one shared focus listener to each control, and describe
 * stores the text as the tooltip and accessible description. refresh reads the text back from the
 * tooltip, so a later describe call changes what is shown. A showing hovered control wins over the
 * focused one, and gaining focus clears any hover.
 */
package studio.fenbefen;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextArea;

final class ControlHelp extends JTextArea {
    private JComponent hovered;
    private JComponent focused;
    private String fallback = "";

    private final MouseAdapter mouse = new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
            hovered = (JComponent) e.getComponent();
            refresh();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Clear only if the exiting control is the one recorded, so a late exit from an
            // earlier control does not wipe out a newer hover.
            if (hovered == e.getComponent()) hovered = null;
            refresh();
        }
    };

    private final FocusAdapter focus = new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
            focused = (JComponent) e.getComponent();
            hovered = null; // Keyboard focus takes precedence over hover.
            refresh();
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Same guard as for hover: a focus loss from a control no longer recorded leaves the
            // current focus untouched.
            if (focused == e.getComponent()) focused = null;
            refresh();
        }
    };

    ControlHelp() {
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        setFont(Controls.font(13));
        setForeground(Controls.MUTED);
        // Zero preferred width leaves the width to the layout, while the preferred height stays at
        // 42 whatever the text length.
        setPreferredSize(new Dimension(0, 42));
        getAccessibleContext().setAccessibleName("Подсказка");
    }

    void bind(JComponent component, String text) {
        component.addMouseListener(mouse);
        component.addFocusListener(focus);
        describe(component, text);
    }

    void describe(JComponent component, String text) {
        component.setToolTipText(text);
        component.getAccessibleContext().setAccessibleDescription(text);
        refresh();
    }

    void setFallback(String text) {
        fallback = text;
        refresh();
    }

    private void refresh() {
        // A hovered control that is hidden is skipped, so a control removed under the mouse falls
        // back to the focused one.
        JComponent source = hovered != null && hovered.isShowing() ? hovered : focused;
        String next = source != null && source.isShowing() ? source.getToolTipText() : fallback;
        // A null tooltip leaves the current text in place, and the equality check skips setText
        // when nothing changed.
        if (next != null && !next.equals(getText())) setText(next);
    }
}
