// Stand-in for the Bukkit/Paper server API, not the real one: only the members InventorySync calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> map) {
        super(map);
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(map);
    }

    /** A missing or unreadable file gives an empty configuration, as on a server. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object data = withStringKeys(new Yaml().load(reader));
            return new YamlConfiguration(data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>());
        } catch (IOException | RuntimeException e) {
            if (file.exists()) {
                Bukkit.getServer().getLogger().severe("Cannot load " + file + ": " + e.getMessage());
            }
            return new YamlConfiguration(new LinkedHashMap<>());
        }
    }

    /** YAML reads a key such as 123 as a number; configuration paths are strings. */
    private static Object withStringKeys(Object value) {
        if (!(value instanceof Map<?, ?> section)) {
            return value;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        section.forEach((key, child) -> copy.put(String.valueOf(key), withStringKeys(child)));
        return copy;
    }
}
