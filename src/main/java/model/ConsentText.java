package model;

import java.util.List;

/**
 * One text of the consent file, as the parsers take it: the text itself (with `$appName` and the
 * keys of its conditional texts in it), an optional plain variant, and what is to be filled in,
 * linked and styled. textColor and textSize style the row the text is shown in ("#RRGGBB", sp).
 */
public class ConsentText {
    private String text;
    private String plainText;
    private List<ConditionalText> conditionals;
    private List<LinkSpec> links;
    private List<StyleSpec> styles;
    private String textColor;
    private float textSize;

    public String getDefaultText() {
        return text;
    }

    public String getPlainText() {
        return plainText;
    }

    public List<ConditionalText> getConditionals() {
        return conditionals;
    }

    public List<LinkSpec> getLinks() {
        return links;
    }

    public List<StyleSpec> getStyles() {
        return styles;
    }

    public int getTextColor() {
        return StyleSpec.parseColor(textColor);
    }

    public float getTextSize() {
        return textSize;
    }
}
