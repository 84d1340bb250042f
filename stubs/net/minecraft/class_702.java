/* Stand-in for Minecraft's particle manager, under its intermediary name: the live particles. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_702 {
    private final List<Object> particles = new ArrayList<>();
}
