/*
 * Defines the available color themes, each converting its packed RGB integers into Colors once at
 * construction. onPrimary returns the same dark color for every theme and radius returns its
 * argument unchanged. toString returns the title, so components that show the enum through
 * toString display it.
 */
package studio.fenbefen;

import java.awt.Color;

/** Color themes of the interface. */
enum Theme {
    STUDIO("R²V · Стандартная", "Оригинальный графит и красный логотип",
            0x101113, 0x1a1c20, 0x343840, 0xf2efea, 0xa0a4ad, 0xed5360, 0xe9e3da, 0),
    TUBE("R²V · Ламповый усилитель", "Тёмный металл, латунь и мягкое янтарное свечение",
            0x141210, 0x211e19, 0x68553d, 0xf4e8d6, 0xb9aa94, 0xcba46b, 0xdfc49c, 6);

    final String title;
    final String description;

    final Color bg;
    final Color panel;
    final Color border;
    final Color ink;
    final Color muted;
    final Color accent;
    final Color primary;

    /**
     * Stored as given; nothing in this enum reads it.
     */
    final int style;

    Theme(String title, String description, int bg, int panel, int border, int ink, int muted,
          int accent, int primary, int style) {
        this.title = title;
        this.description = description;
        this.bg = new Color(bg);
        this.panel = new Color(panel);
        this.border = new Color(border);
        this.ink = new Color(ink);
        this.muted = new Color(muted);
        this.accent = new Color(accent);
        this.primary = new Color(primary);
        this.style = style;
    }

    Color onPrimary() {
        return new Color(0x161719);
    }

    int radius(int standard) {
        return standard;
    }

    @Override
    public String toString() {
        return title;
    }
}
