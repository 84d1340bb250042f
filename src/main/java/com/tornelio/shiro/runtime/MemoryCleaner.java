/*
 * Clears collections inside client objects when a world is left: particle data when the config
 * flag allows, the sound manager, and field_1705. It then cleans StaticFieldCleaner's targets and
 * requests a GC. All steps share one try, so an exception in any of them skips the rest and the
 * success message and only prints a stack trace.
 */
package com.tornelio.shiro.runtime;

import com.tornelio.shiro.ShiroMod;
import com.tornelio.shiro.util.DeepNullifier;
import com.tornelio.shiro.vm.StaticFieldCleaner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.class_310;

public final class MemoryCleaner {
    private MemoryCleaner(){}

    /**
     * Does nothing; ShiroRuntime calls it alongside the other init methods.
     */
    public static void init(){}

    public static void cleanAll() {
        class_310 client = class_310.method_1551();
       
        if(client == null) { 
            return; 
        }

        try {            
            if(ShiroMod.config.clearParticlesDuringCleanup) {
                cleanParticleManager(client);
            }
      
            cleanSoundManager(client);
            cleanInGameHud(client);

            StaticFieldCleaner.cleanKnownBloaters();
            
            // Nudge GC
            System.gc();

            System.out.println("[Shiro] Memory cleaned successfully.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void cleanParticleManager(class_310 client) throws Exception {
        if (client.field_1713 == null) {
            return;
        }

        deepCleanObject(client.field_1713);
    }    

    private static void cleanSoundManager(class_310 client) throws Exception {
        Object soundManager = getSoundManager(client);

        if (soundManager == null) {
            return;
        }

        // Try to call .stopAll() if it's exposed
        try {
            // getMethod finds only public methods. A missing stopAll is ignored, but an exception
            // thrown while invoking it propagates to cleanAll.
            Method stopAll = soundManager.getClass().getMethod("stopAll");
            stopAll.invoke(soundManager);
        } catch (NoSuchMethodException ignored) {}

        // Always deep clear any internal lists/maps
        deepCleanObject(soundManager);
    }

    private static void cleanInGameHud(class_310 client) throws Exception {
        if (client.field_1705 == null) {
            return;
        }

        deepCleanObject(client.field_1705);
    }

    /**
     * Only fields declared on the object's own class are scanned, not inherited ones. List and Map
     * values go to DeepNullifier, and null or other values are left alone.
     */
    private static void deepCleanObject(Object obj) throws Exception {
        for (Field f : obj.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            Object value = f.get(obj);

            if (value instanceof List) {
                DeepNullifier.deepClearList((List<?>) value);
            } else if (value instanceof Map) {
                DeepNullifier.deepClearMap((Map<?, ?>) value);
            }
        }
    }

    /**
     * Looks up a field named exactly "soundManager"; any lookup or access failure returns null,
     * which cleanSoundManager treats as nothing to clean.
     */
    public static Object getSoundManager(class_310 client) {
        try {
            Field f = class_310.class.getDeclaredField("soundManager");
            f.setAccessible(true);
            return f.get(client);
        } catch (Exception e) {
            return null;
        }
    }
}
