/*
 * Registers a client-only /shirod command that just prints two fixed feedback lines. Its handler
 * always returns 1.
 */
package com.tornelio.shiro.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

public class ShiroDevCommand {
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("shirod")
                .executes(ShiroDevCommand::execute)

        );
    }

    private static int execute(CommandContext<FabricClientCommandSource> context) {
        try
        {
            // Both lines are sent inside the try, so a Throwable from either is caught. In that
            // case the failure line is sent instead of any line still pending.
            context.getSource().sendFeedback(class_2561.method_43470("[Shiro] This is a dev command."));
            context.getSource().sendFeedback(class_2561.method_43470("[Shiro] (w) - Command executed successfully."));
        }
        catch (Throwable t) {
            context.getSource().sendFeedback(class_2561.method_43470("[Shiro] (y) - Command execution failed."));
        }
        return 1;
    }
}
