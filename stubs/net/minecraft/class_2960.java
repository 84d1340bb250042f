/* Stand-in for Minecraft's identifier, under its intermediary name: a plain name. */
package net.minecraft;

public class class_2960 {
    private final String path;

    public class_2960(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
