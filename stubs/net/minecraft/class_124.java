/* Stand-in for Minecraft's text formatting, under its intermediary name: the two colours the mod uses. */
package net.minecraft;

public enum class_124 {
    field_1061, // red
    field_1054  // yellow
}
