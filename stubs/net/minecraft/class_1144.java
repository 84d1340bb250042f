/* Stand-in for Minecraft's sound manager, under its intermediary name: no sound plays, so stopping all is empty. */
package net.minecraft;

public class class_1144 {
    public void method_4881() {
    }
}
