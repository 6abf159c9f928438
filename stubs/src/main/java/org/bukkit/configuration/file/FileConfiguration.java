// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/** A YAML file's values, read with snakeyaml. */
public class FileConfiguration extends ConfigurationSection {

    public FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** A missing file gives an empty configuration; an unreadable one throws. */
    public static FileConfiguration load(File file) throws IOException {
        if (!file.isFile()) return new FileConfiguration(Map.of());
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            return new FileConfiguration(root instanceof Map<?, ?> m ? m : Map.of());
        } catch (RuntimeException e) {
            throw new IOException("Invalid YAML in " + file + ": " + e.getMessage(), e);
        }
    }
}
