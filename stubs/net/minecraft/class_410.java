/* Stand-in for Minecraft's confirm screen, under its intermediary name: title, message and two
 * answers; the stand-in client's `press yes|no` hands the answer to the callback. */
package net.minecraft;

import java.util.function.Consumer;

public class class_410 extends class_437 {
    private final Consumer<Boolean> callback;
    private final class_2561 message;
    private final class_2561 yes;
    private final class_2561 no;

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message, class_2561 yes, class_2561 no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    /** The player presses the first (yes) or the second (no) button. */
    public void press(boolean yes) {
        callback.accept(yes);
    }

    @Override
    public String toString() {
        return title.getString() + ": " + message.getString() + " [" + yes.getString() + " / " + no.getString() + "]";
    }
}
