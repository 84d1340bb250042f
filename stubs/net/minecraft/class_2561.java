/* Stand-in for Minecraft's chat text, under its intermediary name: it keeps its string and formatting. */
package net.minecraft;

public class class_2561 {
    private final String text;
    private final class_124 formatting;

    private class_2561(String text, class_124 formatting) {
        this.text = text;
        this.formatting = formatting;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text, null);
    }

    public class_2561 method_27692(class_124 formatting) {
        return new class_2561(text, formatting);
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
