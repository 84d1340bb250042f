/*
 * Runs ShiroMod.hardCleanup at the head of the disconnect method of class_638, before its own
 * body. Any throwable from the cleanup is printed and swallowed, so a cleanup failure never stops
 * the disconnect.
 */
package com.tornelio.shiro.mixin;

import com.tornelio.shiro.ShiroMod;

import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_638.class)
public class AntiMemLeakerMixin {
    @Inject(method = "disconnect", at = @At("HEAD"))
    private void onWorldDisconnect(CallbackInfo ci) {
        try {
            System.out.println("[Shiro] World disconnect detected. Running hard cleanup...");
            ShiroMod.hardCleanup();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
