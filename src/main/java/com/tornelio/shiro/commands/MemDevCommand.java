/*
 * Registers the client command memd, which sends two fixed feedback lines. If sending them throws
 * anything, it tries a single failure line instead.
 */
package com.tornelio.shiro.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

public class MemDevCommand {
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("memd")
                .executes(MemDevCommand::execute)
        );
    }

    private static int execute(CommandContext<FabricClientCommandSource> context) {
        try {
            context.getSource().sendFeedback(class_2561.method_43470("[Shiro] This is a dev command."));
            context.getSource().sendFeedback(class_2561.method_43470("[Shiro] (w) - Command executed successfully."));
        } catch (Throwable t) {
            // This send is not guarded, so a second failure propagates out of execute.
            context.getSource().sendFeedback(class_2561.method_43470("[Shiro] (y) - Command execution failed."));
        }
        // Returns 1 whether or not the catch branch ran.
        return 1;
    }
}
