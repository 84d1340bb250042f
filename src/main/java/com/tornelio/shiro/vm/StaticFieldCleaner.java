package com.tornelio.shiro.vm;

import com.tornelio.shiro.util.DeepNullifier;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This doesn't magically erase every mod-static field (impossible at runtime),
 * instead it scans a small set of known classes in REI and clears large static collections,
 * and provides a registration API so other mods (or Shiro) can register bloaty classes.
 */
public class StaticFieldCleaner {

    private static final List<String> KNOWN_BLOATERS = new ArrayList<>();

    static {
        KNOWN_BLOATERS.add("me.shedaniel.rei.impl.ClientPluginManager");
        KNOWN_BLOATERS.add("me.shedaniel.rei.api.client.util.ClientEntryRegistry");
    }

    /**
     * Add a class name to the list of classes to inspect for static heavy collections.
     */
    public static void registerBloatingClass(String className) {
        if (className == null || className.isBlank()) return;
        KNOWN_BLOATERS.add(className);
    }

    /**
     * Inspect given class for static fields and clear large collections or maps.
     * Uses DeepNullifier for thorough clearing.
     */
    public static void cleanStaticCollections(Class<?> clazz) {
        if (clazz == null) return;
        try {
            for (Field f : clazz.getDeclaredFields()) {
                try {
                    if (!Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true); // may throw InaccessibleObjectException if there is something protected/reserved..
                    Object val = f.get(null);
                    if (val == null) continue;

                    if (val instanceof List<?> list) {
                        if (list.size() > 1000) {
                            DeepNullifier.deepClearList(list);
                        }
                    } else if (val instanceof Map<?, ?> map) {
                        if (map.size() > 1000) {
                            DeepNullifier.deepClearMap(map);
                        }
                    }
                } catch (Throwable inner) {
                    // skip unsafe-to-access fields
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Run cleanup over the known list (and any registered classes).
     */
    public static void cleanKnownBloaters() {
        for (String cn : KNOWN_BLOATERS) {
            try {
                Class<?> cl = Class.forName(cn);
                cleanStaticCollections(cl);
            } catch (ClassNotFoundException ignored) {
                // mod not present
            } catch (Throwable t) {
                System.err.println("[Shiro-VM] StaticFieldCleaner failed on " + cn + ": " + t);
            }
        }
    }
}
