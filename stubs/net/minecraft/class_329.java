/* Stand-in for Minecraft's in-game HUD, under its intermediary name. */
package net.minecraft;

public class class_329 {
}
