/*
 * Draws a memory readout and a rolling usage graph in the top-left of the HUD while ENABLED is
 * set. register hooks render into Fabric's HUD render callback, so render runs on every HUD draw.
 * Each call reads heap figures from Runtime and prints used/max MB and a percentage, and every
 * tenth call shifts a new sample into memoryHistory. The text and every bar take their colour from
 * getPurplishGradientColor, so higher usage moves from purple toward pink.
 */
package com.tornelio.shiro;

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
    /**
     * One sample per pixel column, with the oldest at index 0. Each entry is a bar height in
     * pixels (usage ratio times GRAPH_HEIGHT). All entries start at zero, so the graph fills in
     * from the right.
     */
    private static final int[] memoryHistory = new int[GRAPH_WIDTH];
    private static int updateTick = 0;

    public static void register() {
        HudRenderCallback.EVENT.register((drawContext, tickDelta) -> render(drawContext));
    }

    private static void render(class_332 context) {
        if (!ENABLED) return;

        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long max = runtime.maxMemory();
        double usageRatio = (double) used / max;
        double usedMB = used / 1024.0 / 1024.0;
        double maxMB = max / 1024.0 / 1024.0;
        double usagePercent = usageRatio * 100.0;

        class_310 mc = class_310.method_1551();
        class_327 textRenderer = mc.field_1772;

        int x = 4;
        int y = 4;

        String text = String.format("Mem: %.1f / %.1f MB (%.0f%%)", usedMB, maxMB, usagePercent);
        int color = getPurplishGradientColor(usagePercent);

        // The same string is passed twice: first one pixel down and right in opaque black, then at
        // (x, y) in the gradient colour, so the coloured copy sits over a dark offset copy.
        context.method_51439(textRenderer, class_2561.method_43470(text), x + 1, y + 1, 0xFF000000, false);
        context.method_51439(textRenderer, class_2561.method_43470(text), x, y, color, false);

        // Shift the rolling graph and record a new sample every 10 frames
        if ((updateTick++) % 10 == 0) {
            System.arraycopy(memoryHistory, 1, memoryHistory, 0, GRAPH_WIDTH - 1);
            // The cast truncates, so a ratio of 0.5 gives 15 pixels and a ratio of 0.49 gives
            // (int) 14.7 = 14.
            memoryHistory[GRAPH_WIDTH - 1] = (int)(usageRatio * GRAPH_HEIGHT);
        }

        int graphX = x;
        int graphY = y + 12;

        for (int i = 0; i < GRAPH_WIDTH; i++) {
            int barHeight = memoryHistory[i];
            // Converts the stored height back into a percent so each bar is coloured by its own
            // sample, e.g. 15 / 30 gives 50%. The bar's bottom edge stays fixed at graphY +
            // GRAPH_HEIGHT.
            int barColor = getPurplishGradientColor(barHeight / (float)GRAPH_HEIGHT * 100f);
            context.method_25294(graphX + i, graphY + GRAPH_HEIGHT - barHeight, graphX + i + 1, graphY + GRAPH_HEIGHT, barColor);
        }
    }

    private static int getPurplishGradientColor(double usagePercent) {
        usagePercent = Math.max(0, Math.min(usagePercent, 100));
        float startHue = 270f / 360f;
        float endHue = 320f / 360f;
        // The hue moves linearly from 270° to 320°. At 50% usage it is 295/360.
        float hue = (float)(startHue + (endHue - startHue) * (usagePercent / 100.0));
        float saturation = 0.65f;
        float brightness = 1.0f;
        Color color = Color.getHSBColor(hue, saturation, brightness);
        // getRGB carries an alpha byte. Masking it off and OR-ing in 0xFF000000 makes the result
        // fully opaque.
        return 0xFF000000 | (color.getRGB() & 0x00FFFFFF);
    }
}
