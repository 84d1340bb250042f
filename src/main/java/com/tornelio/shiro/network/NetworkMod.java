/*
 * Runs the client-side startup in three stages, each in its own try block, so a failure in one is
 * logged and the later stages still run. First it takes the first file in the mods folder whose
 * name starts with TheProjectShiro and ends with .jar, and passes that path to ShiroSecurity.init
 * with a callback that echoes each message to chat and to stdout. Then it starts the stats monitor
 * and the socket governor and empties the socket pool. Last, it registers the network overlay.
 */
package com.tornelio.shiro.network;

import com.tornelio.shiro.overlay.NetworkOverlay;
import com.tornelio.shiro.security.ShiroSecurity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class NetworkMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        System.out.println("[Shiro] Initializing NetworkMod...");

        // Files.list sits in try-with-resources because the stream holds an open directory handle;
        // a missing mods folder or a missing jar throws here and ends up in the catch below.
        try (Stream<Path> mods = Files.list(Paths.get("mods"))) {
            Path jarPath = mods
                    .filter(p -> p.getFileName().toString().startsWith("TheProjectShiro") &&
                            p.getFileName().toString().endsWith(".jar"))
                    .findFirst()
                    .orElseThrow(() -> new IOException("Shiro jar not found"));

            ShiroSecurity.init(jarPath, true, msg -> {
                class_310 client = class_310.method_1551();
                // Chat output is posted through client.execute rather than done inline, so it runs
                // on the client's executor whichever thread invokes the callback; the null check
                // only skips the chat line, and stdout still gets the message.
                client.execute(() -> {
                    if (client.field_1724 != null)
                        client.field_1724.method_7353(class_2561.method_43470("[Shiro] " + msg), false);
                });
                System.out.println("[Shiro] " + msg);
            });

            System.out.println("[Shiro] ShiroSecurity core initialized.");
        } catch (Exception e) {
            System.err.println("[Shiro] Failed to initialize ShiroSecurity: " + e.getMessage());
            e.printStackTrace();
        }

        try {
            NetworkStatsMonitor.init();
            SocketLimitGovernor.init();
            SilentSocketPool.clear();
            System.out.println("[Shiro] Network systems ready.");
        } catch (Exception e) {
            System.err.println("[Shiro] Error initializing network systems: " + e.getMessage());
        }

        try {
            NetworkOverlay.register();
            System.out.println("[Shiro] Network overlay registered.");
        } catch (Exception e) {
            System.err.println("[Shiro] Failed to register overlay: " + e.getMessage());
        }

        System.out.println("[Shiro] NetworkMod fully initialized.");
    }
}
