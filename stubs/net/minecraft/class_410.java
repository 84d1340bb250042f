/* Stand-in for Minecraft's confirm screen, under its intermediary name: title, message and two
 * answers. Nobody presses a button here, so the callback is not kept. */
package net.minecraft;

import java.util.function.Consumer;

public class class_410 extends class_437 {
    private final class_2561 message;
    private final class_2561 yes;
    private final class_2561 no;

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message, class_2561 yes, class_2561 no) {
        super(title);
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    @Override
    public String toString() {
        return title.getString() + ": " + message.getString() + " [" + yes.getString() + " / " + no.getString() + "]";
    }
}
