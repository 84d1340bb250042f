package com.tornelio.shiro.security;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Validates allowed directories under the working directory.
 */
public final class SecurityPolicy {

    private static final String[] ALLOWED_ROOTS = {
        "mods",
        "shaderpacks",
        "resourcepacks",
        "config",
        "screenshots",
        "saves"
    };

    private static volatile List<String> allowedPaths;

    private SecurityPolicy() {}

    /**
     * Returns true if the given path is inside any allowed directory.
     * Uses canonical paths to prevent path traversal attacks.
     */
    public static boolean isAllowedPath(String path) {
        if (path == null || path.isEmpty()) return false;
        File file = new File(path);

        try {
            String canonical = file.getCanonicalPath();
            for (String root : getAllowedPaths()) {
                if (canonical.equals(root) || canonical.startsWith(root + File.separator)) return true;
            }
        } catch (IOException ignored) {}
        return false;
    }

    /**
     * Returns the immutable list of allowed base paths.
     * Lazy-loaded and thread-safe.
     */
    public static List<String> getAllowedPaths() {
        if (allowedPaths == null) {
            synchronized (SecurityPolicy.class) {
                if (allowedPaths == null) {
                    allowedPaths = computeAllowedPaths();
                }
            }
        }
        return allowedPaths;
    }

    /**
     * Recomputes the allowed paths.
     */
    public static void reloadAllowedPaths() {
        allowedPaths = computeAllowedPaths();
    }

    private static List<String> computeAllowedPaths() {
        String mcDir = System.getProperty("user.dir");
        List<String> list = new ArrayList<>(ALLOWED_ROOTS.length);

        for (String root : ALLOWED_ROOTS) {
            try {
                // Use canonical path to avoid "..\" bypass
                String canonical = new File(mcDir, root).getCanonicalPath();
                list.add(canonical);
            } catch (IOException e) {
                // In case of invalid path, log and continue
                System.err.println("[SecurityPolicy] Failed to resolve path: " + root);
            }
        }
        return Collections.unmodifiableList(list);
    }
}
