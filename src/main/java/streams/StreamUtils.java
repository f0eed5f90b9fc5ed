/*
 * Reads a whole InputStream into a UTF-8 String.
 */
package streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readText(InputStream input) throws IOException {
        // The try-with-resources closes the stream even when a read throws.
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            // Decoding happens once at the end, so a multi-byte character split across two
            // 8192-byte chunks still decodes whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
