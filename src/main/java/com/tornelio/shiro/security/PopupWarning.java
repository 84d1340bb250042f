package com.tornelio.shiro.security;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_410;
import net.minecraft.class_437;

/**
 * PopupWarning — simple UI warning handler.
 *
 * Displays a Minecraft alert screen when something suspicious is detected.
 */
public final class PopupWarning {

    /**
     * Shows a warning popup on top of the current Minecraft screen.
     * Logs the same message to the console.
     *
     * @param message The warning message to display.
     */
    public static void showAlert(String message) {
        final var client = class_310.method_1551();
        if (client == null) return;

        client.execute(() -> {
            final class_437 parent = client.field_1755;
            final class_2561 warningText = class_2561.method_43470(message).method_27692(class_124.field_1061);

            client.method_1507(new class_410(
                result -> {
                    if (result) System.exit(1);
                    else client.method_1507(parent);
                },
                class_2561.method_43470("⚠ Shiro Integrity Alert").method_27692(class_124.field_1061),
                warningText,
                class_2561.method_43470("EXIT").method_27692(class_124.field_1061),
                class_2561.method_43470("CONTINUE").method_27692(class_124.field_1054)
            ));
        });

        System.err.println("[Shiro][Integrity] ALERT! " + message);
    }
}
