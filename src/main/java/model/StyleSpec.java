package model;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * Colour ("#RRGGBB"), size (sp) and weight of the first occurrence of text.
 */
public class StyleSpec {
    private String text;
    private String color;
    private int size;
    private boolean bold;

    static int parseColor(String color) {
        return TextUtils.isEmpty(color) ? 0 : Color.parseColor(color);
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return parseColor(color);
    }

    public int getSize() {
        return size;
    }

    public boolean isBold() {
        return bold;
    }
}
