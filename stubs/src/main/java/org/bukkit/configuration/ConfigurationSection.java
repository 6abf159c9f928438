// Stand-in for Paper 1.20.1's API, written for QualaviaAntiCheat; not Paper's code.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values under dotted paths ("checks.Speed.max-speed") of nested maps. */
public class ConfigurationSection {
    private final Map<String, Object> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = new LinkedHashMap<>();
        values.forEach((k, v) -> this.values.put(String.valueOf(k), v instanceof Map<?, ?> m ? new ConfigurationSection(m) : v));
    }

    public Set<String> getKeys(boolean deep) {
        // deep is ignored: only this section's own keys are returned, whereas Bukkit called with
        // true also lists every nested path.
        return values.keySet();
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.getOrDefault(path, def);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isSet(String path) { return get(path) != null; }
    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    public boolean isInt(String path) { return get(path) instanceof Integer; }
    public boolean isLong(String path) { return get(path) instanceof Long; }
    public boolean isDouble(String path) { return get(path) instanceof Double; }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            for (Object o : raw) {
                // Any non-null element is turned into text here, whereas Bukkit keeps only strings
                // and primitive wrappers.
                if (o != null) list.add(o.toString());
            }
        }
        return list;
    }
}
