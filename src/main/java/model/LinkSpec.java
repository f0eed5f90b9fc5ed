package model;

/**
 * The first occurrence of text becomes a link to url; id is reported when it is clicked.
 */
public class LinkSpec {
    private String id;
    private String text;
    private String url;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
