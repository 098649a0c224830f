// Stand-in for Minecraft's Registry (stubs/, see README): ids in order, raw id = position.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class class_2378<T> {
    private final class_5321<class_2378<T>> key;
    private final List<T> byRaw = new ArrayList<>();
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new HashMap<>();

    public class_2378(class_5321<class_2378<T>> key) { this.key = key; }

    /**
     * Minecraft's registry throws on a repeated id or value; here a repeat takes a second raw id
     * and the id maps to the newer value.
     */
    public T add(class_2960 id, T value) {
        byRaw.add(value);
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public class_2960 method_10221(T value) { return ids.get(value); }

    public T method_10223(class_2960 id) { return byId.get(id); }

    public Set<class_2960> method_10235() { return byId.keySet(); }

    public boolean method_10250(class_2960 id) { return byId.containsKey(id); }

    public int method_10206(T value) { return byRaw.indexOf(value); }

    public T method_10200(int rawId) { return rawId >= 0 && rawId < byRaw.size() ? byRaw.get(rawId) : null; }

    public Stream<T> method_10220() { return byRaw.stream(); }

    public Optional<class_5321<T>> method_29113(T value) {
        class_2960 id = ids.get(value);
        return id == null ? Optional.empty() : Optional.of(class_5321.method_29179(key, id));
    }
}
