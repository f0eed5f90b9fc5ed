/*
 * Gives Retrofit converter factories backed by Gson: plain with a default Gson, gson with the
 * caller's configured instance.
 */
package converter;

import com.google.gson.Gson;

import retrofit2.Converter;
import retrofit2.converter.gson.GsonConverterFactory;

public final class Converters {
    private Converters() {
    }

    public static Converter.Factory plain() {
        return GsonConverterFactory.create();
    }

    public static Converter.Factory gson(Gson gson) {
        return GsonConverterFactory.create(gson);
    }
}
