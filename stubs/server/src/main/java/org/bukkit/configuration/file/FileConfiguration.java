// Stand-in for org.bukkit.configuration.file.FileConfiguration (Bukkit API).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/** A configuration that is read from and written to text (UTF-8 files). */
public abstract class FileConfiguration extends MemoryConfiguration {

    /** Writes {@link #saveToString()} to the file in UTF-8, creating its parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces this configuration with the UTF-8 file's contents.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /** Replaces this configuration with everything the reader gives; the reader is closed. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (Reader in = reader) {
            char[] buf = new char[8192];
            for (int n; (n = in.read(buf)) > 0; ) text.append(buf, 0, n);
        }
        loadFromString(text.toString());
    }

    /** The configuration as text. */
    public abstract String saveToString();

    /** Replaces this configuration with the one in the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
