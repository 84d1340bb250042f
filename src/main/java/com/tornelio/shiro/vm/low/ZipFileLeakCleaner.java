package com.tornelio.shiro.vm.low;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Closes the jar files that jar: URL connections keep in the JDK's cache.
 */
public final class ZipFileLeakCleaner {
    private ZipFileLeakCleaner() {}

    public static void closeOpenZipFiles() {
        try {
            Class<?> factory = Class.forName("sun.net.www.protocol.jar.JarFileFactory");
            Field fileCacheField = factory.getDeclaredField("fileCache");
            Field urlCacheField = factory.getDeclaredField("urlCache");
            fileCacheField.setAccessible(true);
            urlCacheField.setAccessible(true);
            Map<?, ?> fileCache = (Map<?, ?>) fileCacheField.get(null);
            Map<?, ?> urlCache = (Map<?, ?>) urlCacheField.get(null);

            List<Object> cached;
            synchronized (fileCache) {
                cached = new ArrayList<>(fileCache.values());
                fileCache.clear();
                urlCache.clear();
            }
            int closed = 0;
            for (Object jar : cached) {
                try {
                    ((JarFile) jar).close();
                    closed++;
                } catch (Throwable ignored) {}
            }
            System.out.println("[Shiro-VM] Closed " + closed + " cached jar files.");
        } catch (Throwable ignored) {
        }
    }
}
