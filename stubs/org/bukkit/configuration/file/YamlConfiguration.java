// Stand-in for the Paper server API (not Paper itself): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file read and written with SnakeYAML, in block style. */
public final class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    /** A missing or empty file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        try {
            Map<String, Object> values = file.isFile() ? new Yaml().load(Files.readString(file.toPath())) : null;
            return new YamlConfiguration(values == null ? new LinkedHashMap<>() : values);
        } catch (IOException exception) {
            // Bukkit logs read failures and returns an empty configuration; this throws.
            throw new UncheckedIOException(exception);
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setDereferenceAliases(true);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(values));
    }
}
