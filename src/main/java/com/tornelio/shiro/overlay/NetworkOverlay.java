/*
 * Shows a ShiroSecurity status line and a graph of network activity on the HUD. register() hooks
 * render into HudRenderCallback. Each enabled render reads NetworkStatsMonitor's activity as a
 * fraction and colours the status text by it, and every tenth render appends a sample to the
 * history graph. The block starts at y=110, just below the CPU graph, which ends at y=102.
 */
package com.tornelio.shiro.overlay;

import com.tornelio.shiro.network.NetworkStatsMonitor;
import com.tornelio.shiro.security.ShiroSecurity;

import java.awt.Color;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class NetworkOverlay {

    public static boolean ENABLED = false;

    private static final int GRAPH_WIDTH = 100;
    private static final int GRAPH_HEIGHT = 30;
    private static final int[] netHistory = new int[GRAPH_WIDTH];
    private static int updateTick = 0;

    public static void register() {
        HudRenderCallback.EVENT.register((drawContext, tickDelta) -> render(drawContext));
    }

    private static void render(class_332 context) {
        if (!ENABLED) return;

        class_310 mc = class_310.method_1551();
        class_327 tr = mc.field_1772;

        int x = 4;
        int y = 110; // Shift below CPU/Mem overlays.

        double netActivity = NetworkStatsMonitor.getNetworkActivity();
        double usagePercent = netActivity * 100.0;

        // The text reports only the firewall state, but its colour comes from the current network
        // activity.
        String statusText = ShiroSecurity.isFirewallActive() ? "ShiroSecurity: Active" : "ShiroSecurity: Disabled";
        int color = getGradientColor(usagePercent);

        // Draw status text
        context.method_51439(tr, class_2561.method_43470(statusText), x + 1, y + 1, 0xFF000000, false);
        context.method_51439(tr, class_2561.method_43470(statusText), x, y, color, false);

        // Update network graph
        if (updateTick++ % 10 == 0) {
            System.arraycopy(netHistory, 1, netHistory, 0, GRAPH_WIDTH - 1);
            // Activity 0.5 gives a bar of 15 pixels; older bars move toward index 0.
            netHistory[GRAPH_WIDTH - 1] = (int) (netActivity * GRAPH_HEIGHT);
        }

        // Draw mini graph with per-bar color
        int graphX = x;
        int graphY = y + 12;
        for (int i = 0; i < GRAPH_WIDTH; i++) {
            int barHeight = netHistory[i];
            // Calculate color based on this bar's height
            int barColor = getGradientColor((barHeight / (float) GRAPH_HEIGHT) * 100f);
            context.method_25294(graphX + i, graphY + GRAPH_HEIGHT - barHeight,
                                graphX + i + 1, graphY + GRAPH_HEIGHT, barColor);
        }
    }

    // Gradient from blue (low) to cyan (high)
    private static int getGradientColor(double percent) {
        percent = Math.max(0, Math.min(percent, 100));

        // Hue: 210 degrees at 0% to 180 degrees at 100%
        float hueStart = 210f / 360f;  // ~0.5833 (blue)
        float hueEnd = 180f / 360f;    // 0.5 (cyan)

        // Linear from 210° down to 180°, so hue falls as activity rises; 50% gives 195/360 ≈
        // 0.542. Saturation is 0.65 and alpha is forced to 0xFF.
        float hue = (float)(hueStart + (hueEnd - hueStart) * (percent / 100.0));

        Color color = Color.getHSBColor(hue, 0.65f, 1.0f);
        return 0xFF000000 | (color.getRGB() & 0x00FFFFFF);
    }
}
