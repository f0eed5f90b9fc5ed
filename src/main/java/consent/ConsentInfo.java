package consent;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import model.ConsentText;

/**
 * The consent file: the items the consent list shows, each with its texts, its choices and its
 * sub-items.
 */
public class ConsentInfo {
    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }

    public static class Item {
        ConsentText title;
        ConsentText description;
        ConsentText detail;
        List<Option> options;
        /**
         * An expandable item shows its header, and its body and sub-items once expanded.
         */
        boolean expandable;
        boolean expanded;
        List<Item> children;
    }

    /**
     * A choice of the list: key is the preference the choice is stored under, id names it in
     * events, components are the component ids the choice allows or refuses.
     */
    public static class Option {
        String key;
        String id;
        ConsentText text;
        @SerializedName("default")
        boolean allowedByDefault;
        List<String> components;

        boolean covers(String componentType) {
            return key.equals(componentType) || (components != null && components.contains(componentType));
        }
    }
}
