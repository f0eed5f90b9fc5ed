package model;

/**
 * One part of a conditional text, shown only while its component (an analytics or ads component
 * id) is allowed.
 */
public class ConditionalPart {
    private String componentType;
    private String text;

    public String getComponentType() {
        return componentType;
    }

    public String getText() {
        return text;
    }
}
