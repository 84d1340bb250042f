/*
 * Draws a CPU usage line and a 100-column history graph on the HUD, reading usage from
 * SystemCpuMonitor as a fraction. register() hooks render into HudRenderCallback, all state lives
 * in static fields, and nothing is drawn while ENABLED is false.
 */
package com.tornelio.shiro.overlay;

import com.tornelio.shiro.cpu.SystemCpuMonitor;

import java.awt.Color;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class CPUOverlay {

    public static boolean ENABLED = false;

    private static final int GRAPH_WIDTH = 100;
    private static final int GRAPH_HEIGHT = 30;
    /**
     * Bar heights in pixels, oldest at index 0 and newest at GRAPH_WIDTH-1; usage 0.42 gives a bar
     * of (int)(0.42*30) = 12.
     */
    private static final int[] cpuHistory = new int[GRAPH_WIDTH];
    private static int updateTick = 0;

    public static void register() {
        HudRenderCallback.EVENT.register((drawContext, tickDelta) -> render(drawContext));
    }

    private static void render(class_332 context) {
        if (!ENABLED) return;

        double usage = SystemCpuMonitor.getCpuUsage();
        double usagePercent = usage * 100.0;

        class_310 mc = class_310.method_1551();
        class_327 tr = mc.field_1772;

        int x = 4;
        int y = 60;

        String text = String.format("CPU: %.1f%%", usagePercent);
        int color = getGradientColor(usagePercent, 120f, 60f);
        // The label goes first at (x+1, y+1) in opaque black, then at (x, y) in the gradient
        // colour on top of it.
        context.method_51439(tr, class_2561.method_43470(text), x + 1, y + 1, 0xFF000000, false);
        context.method_51439(tr, class_2561.method_43470(text), x, y, color, false);

        // updateTick starts at 0 and counts only enabled renders, so the first render and every
        // tenth after it shift the history left and append a sample.
        if (updateTick++ % 10 == 0) {
            System.arraycopy(cpuHistory, 1, cpuHistory, 0, GRAPH_WIDTH - 1);
            cpuHistory[GRAPH_WIDTH - 1] = (int)(usage * GRAPH_HEIGHT);
        }

        int graphX = x;
        int graphY = y + 12;
        for (int i = 0; i < GRAPH_WIDTH; i++) {
            int barHeight = cpuHistory[i];
            int barColor = getGradientColor((barHeight / (float) GRAPH_HEIGHT) * 100f, 120f, 60f);
            context.method_25294(graphX + i, graphY + GRAPH_HEIGHT - barHeight,
                    graphX + i + 1, graphY + GRAPH_HEIGHT, barColor);
        }
    }

    /**
     * Clamps percent to 0..100 and interpolates the hue linearly between the two angles, divided
     * by 360 for getHSBColor; 50% from 120° to 60° gives 90°, hue 0.25. Alpha is forced to 0xFF.
     */
    private static int getGradientColor(double percent, float startHueDeg, float endHueDeg) {
        percent = Math.max(0, Math.min(percent, 100));
        float hue = (float)(startHueDeg + (endHueDeg - startHueDeg) * (percent / 100.0)) / 360f;
        Color color = Color.getHSBColor(hue, 0.75f, 1.0f);
        return 0xFF000000 | (color.getRGB() & 0x00FFFFFF);
    }
}
