/*
 * Checks Socket.connect(SocketAddress, int) at its head: an InetSocketAddress that
 * ShiroSecurity.isAllowedSocket rejects cancels the connect and throws SecurityException. Other
 * endpoint types, null, and errors raised by the check let the connect proceed.
 */
package com.tornelio.shiro.mixin;

import com.tornelio.shiro.security.ShiroSecurity;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Socket.class, remap = false)
public class MixinSocket {

    @Inject(method = "connect(Ljava/net/SocketAddress;I)V", at = @At("HEAD"), cancellable = true)
    private void onConnect(SocketAddress endpoint, int timeout, CallbackInfo ci) {
        try {
            if (endpoint instanceof InetSocketAddress inet) {
                if (!ShiroSecurity.isAllowedSocket(inet)) {
                    ci.cancel();
                    System.err.println("[Shiro] Blocked Socket.connect() to: " + inet);
                    throw new SecurityException("Connection blocked by ShiroSecurity policy.");
                }
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
