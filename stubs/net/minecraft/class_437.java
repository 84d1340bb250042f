/* Stand-in for Minecraft's screen, under its intermediary name: a titled screen. */
package net.minecraft;

public class class_437 {
    protected final class_2561 title;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title.getString();
    }
}
