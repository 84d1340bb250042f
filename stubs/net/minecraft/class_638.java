/* Stand-in for Minecraft's client world, under its intermediary name: a world with a key. Its
 * disconnect runs the mixin handlers that the stand-in client found for it (no mixin runtime runs here). */
package net.minecraft;

import standin.MixinHooks;

public class class_638 {
    private final class_5321 key;

    public class_638(String name) {
        this.key = new class_5321(new class_2960(name));
    }

    public class_5321 method_27983() {
        return key;
    }

    public void disconnect() {
        MixinHooks.head(this, "disconnect");
    }
}
