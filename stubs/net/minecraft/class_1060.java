/* Stand-in for Minecraft's texture manager, under its intermediary name: no textures are held. */
package net.minecraft;

public class class_1060 {
    public void method_4622() {
    }
}
