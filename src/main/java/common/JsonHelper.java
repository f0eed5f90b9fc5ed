package common;

import com.google.gson.Gson;

/**
 * The one Gson instance the analytics and backup code share.
 */
public final class JsonHelper {
    public static final Gson gson = new Gson();

    private JsonHelper() {
    }
}
