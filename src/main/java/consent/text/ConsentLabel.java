/*
 * Holds one parsed consent text with its row colour and size and, for a description, a detail and
 * option lines; ConsentNode counts a row for non-empty text, one per option and one for non-empty
 * detail. All fields are set once in the constructor, and options keeps the caller's list itself.
 */
package consent.text;

import java.util.List;

/**
 * A parsed consent text as a row shows it. A colour or size of 0 leaves the row's default.
 */
public class ConsentLabel {
    private final CharSequence text;
    private final int textColor;
    private final float textSize;
    private final CharSequence detail;
    private final List<CharSequence> options;

    public ConsentLabel(CharSequence text, int textColor, float textSize, CharSequence detail,
                        List<CharSequence> options) {
        this.text = text;
        this.textColor = textColor;
        this.textSize = textSize;
        this.detail = detail;
        this.options = options;
    }

    public CharSequence getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public CharSequence getDetail() {
        return detail;
    }

    public List<CharSequence> getOptions() {
        return options;
    }
}
