package com.tornelio.shiro.util;

import java.util.List;
import java.util.Map;

public class DeepNullifier {

    public static void deepClearList(List<?> list) {
        if (list == null) return;

        for (int i = 0; i < list.size(); i++) {
            list.set(i, null);
        }

        list.clear();
    }

    public static void deepClearMap(Map<?, ?> map) {
        if (map == null) return;

        try {
            String className = map.getClass().getName();

            if (className.contains("Immutable") || className.contains("Unmodifiable")) {
                return;
            }

            // Try clearing keys and values
            map.replaceAll((k, v) -> null);
            map.clear();

        } catch (UnsupportedOperationException ignored) {
            // Map is immutable — skip clearing
        } catch (Exception e) {
            // Don't crash on unexpected map implementations
        }
    }
}
