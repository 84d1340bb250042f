/* Stand-in for Minecraft's text renderer (the HUD draws with the default AWT font), under its intermediary name. */
package net.minecraft;

public class class_327 {
}
