package app.prefs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A container class holding the details of a failed preference write operation.
 */
public class PrefWriteFailure {
    private final Object value;
    private final String prefName;
    private final String key;
    /**
     * Holds the Throwable itself. toString prints it through Throwable.toString, which gives the
     * class name and message but no stack frames.
     */
    private final Throwable stackTrace;

    /**
     * The default constructor.
     * @param sharedPrefName The name of the shared preferences which triggered the failure.
     * @param key The key of the preference which was tried to be written.
     * @param value The value which was being written.
     * @param fromError The {@link Throwable} object indicating the issue that occurred while writing the value.
     */
    public PrefWriteFailure(String sharedPrefName, String key, Object value, Throwable fromError) {
        this.prefName = sharedPrefName;
        this.key = key;
        this.stackTrace = fromError;
        this.value = value;
    }

    /**
     * Key and value are stored exactly as given, with no null check, so either may be null.
     */
    public @Nullable
    String getKey() {
        return key;
    }

    public @Nullable
    Object getValue() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        return "{" +
                "sharedPrefName='" + prefName + '\'' +
                ", key='" + key + '\'' +
                ", stackTrace=" + stackTrace +
                ", value=" + value +
                '}';
    }
}
