/*
 * Parses an HTML hex color into red, green, blue and alpha channels from 0 to 255. The short form
 * is expanded first, and alpha defaults to 255 when the string gives none.
 */
package com.daltetra.dip.pivot.frontend.color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A color with an alpha channel, read from its HTML form ({@code #rgb}, {@code #rrggbb} or {@code #rrggbbaa}).
 */
public class Color {
    /**
     * Because matches() is used, the whole trimmed string must be '#' followed by exactly 3, 6 or
     * 8 hex digits; four digits, or no '#', fail.
     */
    private static final Pattern HTML = Pattern.compile("#([0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})");

    public final int r;
    public final int g;
    public final int b;
    public final int a;

    public Color(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public static Color fromHTML(String html) {
        // Spaces around the value are trimmed, and null fails with the same
        // IllegalArgumentException as a malformed string.
        Matcher m = html == null ? null : HTML.matcher(html.trim());
        if (m == null || !m.matches()) throw new IllegalArgumentException("Invalid HTML color: " + html);
        String hex = m.group(1);
        // Each digit of the short form is doubled: "#f0a" becomes "ff00aa", which is 255, 0 and
        // 170.
        if (hex.length() == 3) hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        // Alpha comes from the last two digits of the 8-digit form, so "#11223380" gives 128; the
        // other forms get 255.
        int a = hex.length() == 8 ? Integer.parseInt(hex.substring(6, 8), 16) : 255;
        return new Color(Integer.parseInt(hex.substring(0, 2), 16), Integer.parseInt(hex.substring(2, 4), 16),
                Integer.parseInt(hex.substring(4, 6), 16), a);
    }
}
