/* Stand-in for Minecraft's world renderer, under its intermediary name. */
package net.minecraft;

public class class_761 {
}
