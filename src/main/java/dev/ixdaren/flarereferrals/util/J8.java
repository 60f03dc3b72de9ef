/*
 * Small static helpers standing in for List.of, Map.of, readAllBytes, Files.writeString and
 * isBlank, each built only from Java 8 APIs.
 */
package dev.ixdaren.flarereferrals.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Tiny drop-in replacements for the couple of niceties that are missing on Java 8. Nothing clever. */
public final class J8 {

    private J8() {}

    /** {@code List.of} on Java 8. An unmodifiable list, same as the real one. */
    @SafeVarargs
    public static <T> List<T> list(T... items) {
        // The varargs array is copied, so later writes to it don't show through; null elements are
        // accepted here.
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(items)));
    }

    /** {@code Map.of} on Java 8. An unmodifiable map built from alternating key/value args. */
    public static <K, V> Map<K, V> map(Object... keysAndValues) {
        Map<K, V> m = new LinkedHashMap<>();
        // Pairs go in order into a LinkedHashMap, so iteration follows argument order, a repeated
        // key keeps its last value, and an odd trailing argument is ignored: map("a", 1, "b")
        // gives {a=1}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            @SuppressWarnings("unchecked")
            K k = (K) keysAndValues[i];
            @SuppressWarnings("unchecked")
            V v = (V) keysAndValues[i + 1];
            m.put(k, v);
        }
        return Collections.unmodifiableMap(m);
    }

    /** {@code InputStream.readAllBytes()} on Java 8. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** {@code Files.writeString(path, content, charset)} on Java 8. */
    public static void write(Path path, String content, Charset charset) throws IOException {
        Files.write(path, content.getBytes(charset));
    }

    /** {@code String.isBlank()} on Java 8. */
    public static boolean blank(String s) {
        // Null counts as blank, and trim drops every character up to and including the space
        // character.
        return s == null || s.trim().isEmpty();
    }
}
