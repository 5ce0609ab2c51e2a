package com.velsaza.foxkeyboard;

/** Built-in themes + Designs = themes with a photo behind. */
final class Theme {
    final String name;
    final int kb;            // keyboard plate (transparent = let the photo show through)
    final int k1, k2;        // key gradient
    final int border;        // key outline (zero alpha = none)
    final int radius;        // corner radius (dp)
    final int text;          // letters / icons
    final int f1;            // secondary key fill
    final int f2;            // secondary key fill
    final int a1;            // accent key color
    final int a2;            // second accent color
    final int aText;         // text on the accent key
    final int under;         // key underline (Carbon only)

    /**
     * Designs.make sets these. A null photo means MiniKb draws the plate color instead of an
     * image.
     */
    String photo;            // if non-null: a design — draw this file behind the plate
    float blur, dim;         // live blur (0..1) and darkening (0..1) for design preview

    Theme(String name, int kb, int k1, int k2, int border, int radius, int text,
          int f1, int f2, int a1, int a2, int aText, int under) {
        this.name = name; this.kb = kb; this.k1 = k1; this.k2 = k2;
        this.border = border; this.radius = radius; this.text = text;
        this.f1 = f1; this.f2 = f2; this.a1 = a1; this.a2 = a2;
        this.aText = aText; this.under = under;
    }

    /**
     * All colors are ARGB, and alpha below FF lets the photo or background show through. A plate
     * with zero alpha, as in Rose Float, is not drawn at all in MiniKb. Arguments follow the
     * constructor order, with radius in the sixth slot and under last.
     */
    static final Theme[] ALL = {
        new Theme("1 Clear Glass", 0x66101218, 0x40FFFFFF, 0x14FFFFFF, 0x55FFFFFF, 12,
                0xFFFFFFFF, 0x22FFFFFF, 0x0CFFFFFF, 0xFF3B82F6, 0xFF2563EB, 0xFFFFFFFF, 0),
        new Theme("2 Midnight", 0xD905070D, 0x990B1426, 0x99060A14, 0x663B82F6, 10,
                0xFFBFDBFE, 0x66060A14, 0x66060A14, 0xFF2563EB, 0xFF1D4ED8, 0xFFFFFFFF, 0),
        new Theme("3 Frost", 0x55DCE6F5, 0x70FFFFFF, 0x30DCE6F5, 0xAAFFFFFF, 14,
                0xFFFFFFFF, 0x38FFFFFF, 0x18FFFFFF, 0xFFFFFFFF, 0xFFDBEAFE, 0xFF1D4ED8, 0),
        new Theme("4 Minimal", 0xE6111113, 0, 0, 0, 8,
                0xFFE5E7EB, 0, 0, 0xFF3B82F6, 0xFF3B82F6, 0xFFFFFFFF, 0),
        new Theme("5 Round", 0x55141820, 0x40FFFFFF, 0x20FFFFFF, 0x55FFFFFF, 30,
                0xFFFFFFFF, 0x26FFFFFF, 0x12FFFFFF, 0xFF3B82F6, 0xFF2563EB, 0xFFFFFFFF, 0),
        new Theme("6 Carbon", 0xB30C0C0E, 0xB33C3E44, 0xB31E2024, 0x1AFFFFFF, 4,
                0xFFE5E7EB, 0xB31E2024, 0xB31E2024, 0xFF3B82F6, 0xFF2563EB, 0xFFFFFFFF, 0xFF3B82F6),
        new Theme("7 Ice", 0x407DBEFF, 0x66FFFFFF, 0x2E93C5FD, 0x99FFFFFF, 14,
                0xFFFFFFFF, 0x38FFFFFF, 0x14FFFFFF, 0xFFFFFFFF, 0xFFBFDBFE, 0xFF1D4ED8, 0),
        new Theme("8 Steel", 0x80464C56, 0x8CEBEEF3, 0x6696A0B0, 0x80FFFFFF, 10,
                0xFF111827, 0x66BEC4CE, 0x666E7482, 0xFF60A5FA, 0xFF2563EB, 0xFFFFFFFF, 0),
        new Theme("9 Rose Glass", 0x29FF96A0, 0x59FFBEC6, 0x1FFF8C96, 0x8CFFD2D6, 12,
                0xFFFFFFFF, 0x30FFBEC6, 0x30FFBEC6, 0xFFFECDD3, 0xFFFB9AA5, 0xFF7F1D2B, 0),
        new Theme("10 Rose Float", 0x00000000, 0x0FFFFFFF, 0x0FFFFFFF, 0xBFFFAAB4, 16,
                0xFFFFFFFF, 0x0AFFFFFF, 0x0AFFFFFF, 0x59FF8296, 0x59FF8296, 0xFFFFFFFF, 0),
    };
}
