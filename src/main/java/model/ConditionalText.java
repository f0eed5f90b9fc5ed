package model;

import java.util.List;

/**
 * A key in a consent text that is replaced by those of its parts whose component is allowed,
 * joined by the separator and ended by the suffix.
 */
public class ConditionalText {
    private String key;
    private String separator;
    private String suffix;
    private List<ConditionalPart> parts;

    public String getKey() {
        return key;
    }

    public String getSeparator() {
        return separator;
    }

    public String getSuffix() {
        return suffix;
    }

    public List<ConditionalPart> getParts() {
        return parts;
    }
}
