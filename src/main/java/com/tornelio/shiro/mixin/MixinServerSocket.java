/*
 * Checks ServerSocket.bind(SocketAddress, int) at its head: an InetSocketAddress refused by
 * ShiroSecurity.isAllowedSocket cancels the bind and surfaces as a SecurityException. A non-inet
 * or null endpoint, or an error inside the check itself, lets the bind run.
 */
package com.tornelio.shiro.mixin;

import com.tornelio.shiro.security.ShiroSecurity;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerSocket.class, remap = false)
public class MixinServerSocket {

    @Inject(method = "bind(Ljava/net/SocketAddress;I)V", at = @At("HEAD"), cancellable = true)
    private void onBind(SocketAddress endpoint, int backlog, CallbackInfo ci) {
        try {
            if (endpoint instanceof InetSocketAddress inet) {
                if (!ShiroSecurity.isAllowedSocket(inet)) {
                    ci.cancel();
                    System.err.println("[Shiro] Blocked ServerSocket.bind() on: " + inet);
                    throw new SecurityException("Binding blocked by ShiroSecurity policy.");
                }
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
