/*
 * Shows JVM heap use on the HUD as a text line with used and maximum megabytes plus a percent, and
 * a 100-column history graph below it. register() hooks render into HudRenderCallback. render
 * returns at once unless ENABLED is set, samples Runtime on each call, and keeps the history and a
 * render counter in static fields.
 */
package com.tornelio.shiro.overlay;

import java.awt.Color;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class MemoryOverlay {

    public static boolean ENABLED = false;

    private static final int GRAPH_WIDTH = 100;
    private static final int GRAPH_HEIGHT = 30;

    private static final int[] memoryHistory = new int[GRAPH_WIDTH];
    private static int updateTick = 0;

    public static void register() {
        HudRenderCallback.EVENT.register((drawContext, tickDelta) -> render(drawContext));
    }

    private static void render(class_332 context) {
        if (!ENABLED) return;

        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated minus free, and max is the heap ceiling. For 512 MiB used of
        // 2048, the ratio is 0.25, the text reads "Mem: 512.0 / 2048.0 MB (25%)", and the bar is
        // (int)(0.25*30) = 7.
        long used = runtime.totalMemory() - runtime.freeMemory();
        long max = runtime.maxMemory();

        double usageRatio = (double) used / max;
        double usagePercent = usageRatio * 100.0;
        double usedMB = used / 1024.0 / 1024.0;
        double maxMB = max / 1024.0 / 1024.0;

        class_310 mc = class_310.method_1551();
        class_327 tr = mc.field_1772;

        int x = 4;
        int y = 4;

        String text = String.format("Mem: %.1f / %.1f MB (%.0f%%)", usedMB, maxMB, usagePercent);
        int color = getGradientColor(usagePercent, 270f, 320f);
        context.method_51439(tr, class_2561.method_43470(text), x + 1, y + 1, 0xFF000000, false);
        context.method_51439(tr, class_2561.method_43470(text), x, y, color, false);

        // Every tenth enabled render shifts the history left by one slot and writes the newest bar
        // at the end, so the oldest sample drops off at index 0.
        if (updateTick++ % 10 == 0) {
            System.arraycopy(memoryHistory, 1, memoryHistory, 0, GRAPH_WIDTH - 1);
            memoryHistory[GRAPH_WIDTH - 1] = (int) (usageRatio * GRAPH_HEIGHT);
        }

        int graphX = x;
        int graphY = y + 12;
        for (int i = 0; i < GRAPH_WIDTH; i++) {
            int barHeight = memoryHistory[i];
            int barColor = getGradientColor((barHeight / (float) GRAPH_HEIGHT) * 100f, 270f, 320f);
            context.method_25294(graphX + i, graphY + GRAPH_HEIGHT - barHeight,
                    graphX + i + 1, graphY + GRAPH_HEIGHT, barColor);
        }
    }

    /**
     * Same clamped linear interpolation as the CPU overlay, from 270° at 0% to 320° at 100%; 50%
     * gives 295°.
     */
    private static int getGradientColor(double percent, float startHueDeg, float endHueDeg) {
        percent = Math.max(0, Math.min(percent, 100));
        float hue = (float)(startHueDeg + (endHueDeg - startHueDeg) * (percent / 100.0)) / 360f;
        Color color = Color.getHSBColor(hue, 0.75f, 1.0f);
        return 0xFF000000 | (color.getRGB() & 0x00FFFFFF);
    }
}
