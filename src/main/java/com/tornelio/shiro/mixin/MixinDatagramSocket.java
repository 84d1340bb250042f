/*
 * Checks DatagramSocket.connect(SocketAddress) and bind(SocketAddress) at their head against
 * ShiroSecurity.isAllowedSocket. When the address is refused, the hook cancels the call and throws
 * SecurityException to the caller. An endpoint that is not an InetSocketAddress, including null,
 * passes through unchecked. Both hooks use the same catch order: the refusal is rethrown, while
 * any other throwable raised by the check is printed and the socket call goes ahead.
 */
package com.tornelio.shiro.mixin;

import com.tornelio.shiro.security.ShiroSecurity;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap = false because the target is a JDK class with no game mappings to resolve.
 */
@Mixin(value = DatagramSocket.class, remap = false)
public class MixinDatagramSocket {

    @Inject(method = "connect(Ljava/net/SocketAddress;)V", at = @At("HEAD"), cancellable = true)
    private void onConnect(SocketAddress endpoint, CallbackInfo ci) {
        try {
            if (endpoint instanceof InetSocketAddress inet) {
                if (!ShiroSecurity.isAllowedSocket(inet)) {
                    // Cancelling alone would only skip the original body quietly; the exception
                    // that follows makes the refusal reach the caller.
                    ci.cancel();
                    System.err.println("[Shiro] Blocked DatagramSocket.connect() to: " + inet);
                    throw new SecurityException("DatagramSocket connection blocked by ShiroSecurity policy.");
                }
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Inject(method = "bind(Ljava/net/SocketAddress;)V", at = @At("HEAD"), cancellable = true)
    private void onBind(SocketAddress endpoint, CallbackInfo ci) {
        try {
            if (endpoint instanceof InetSocketAddress inet) {
                if (!ShiroSecurity.isAllowedSocket(inet)) {
                    ci.cancel();
                    System.err.println("[Shiro] Blocked DatagramSocket.bind() on: " + inet);
                    throw new SecurityException("DatagramSocket bind blocked by ShiroSecurity policy.");
                }
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
