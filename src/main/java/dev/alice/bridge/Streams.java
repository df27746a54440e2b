package dev.alice.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Streams {
    /** Reads until the end of the stream or until max bytes, whichever comes first. */
    static byte[] readBounded(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; out.size() < max && (read = in.read(buffer, 0, Math.min(buffer.length, max - out.size()))) != -1; )
            out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
