package com.tornelio.shiro.vm.low;

import java.nio.channels.Selector;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Closes tracked NIO selectors that no channel is registered with any more. The JDK keeps no
 * list of open selectors, so they are tracked here, as ClassloaderLeakBreaker tracks loaders.
 */
public final class NIOIdleChannelCleaner {
    private static final Set<Selector> trackedSelectors = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private NIOIdleChannelCleaner() {}

    public static void trackSelector(Selector selector) {
        if (selector != null) trackedSelectors.add(selector);
    }

    public static void closeIdleSelectors() {
        synchronized (trackedSelectors) {
            trackedSelectors.removeIf(selector -> {
                try {
                    if (selector.isOpen() && !selector.keys().isEmpty()) return false;
                    selector.close();
                } catch (Throwable ignored) {}
                return true;
            });
        }
    }
}
