/* Stand-in for Minecraft's particle manager, under its intermediary name. */
package net.minecraft;

public class class_702 {
}
