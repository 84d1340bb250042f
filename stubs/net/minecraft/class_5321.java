/* Stand-in for Minecraft's registry key, under its intermediary name: it holds an identifier. */
package net.minecraft;

public class class_5321 {
    private final class_2960 value;

    public class_5321(class_2960 value) {
        this.value = value;
    }

    public class_2960 method_29177() {
        return value;
    }
}
