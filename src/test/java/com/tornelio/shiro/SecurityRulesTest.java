package com.tornelio.shiro;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tornelio.shiro.mixin.MixinSocket;
import com.tornelio.shiro.security.CustomSecurityManager;
import com.tornelio.shiro.security.SecurityPolicy;
import com.tornelio.shiro.security.ShiroSecurity;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The firewall rules, path policy and port check the network jobs rest on. */
class SecurityRulesTest {
    private static Class<?> firewall;

    /** The rules ShiroSecurity.init sets, without the security manager it also installs (it would end this JVM's testing). */
    @BeforeAll
    static void defaultRules() throws Exception {
        firewall = Class.forName("com.tornelio.shiro.security.ShiroSecurity$EnhancedNetworkSecurity");
        call("denyAllPortsExcept", int[].class, new int[]{25565, 443, 80});
        call("allowCIDR", String.class, "127.0.0.0/8");
        call("allowHostRegex", String.class, "localhost|127\\.0\\.0\\.1");
    }

    private static void call(String name, Class<?> type, Object arg) throws Exception {
        Method m = firewall.getDeclaredMethod(name, type);
        m.setAccessible(true);
        m.invoke(null, arg);
    }

    @Test
    void firewallRules() throws Exception {
        assertTrue(ShiroSecurity.isAllowedSocket(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 9}), 25565)), "CIDR");
        assertFalse(ShiroSecurity.isAllowedSocket(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 8080)), "port list");
        InetAddress namedLocal = InetAddress.getByAddress("localhost", new byte[]{10, 1, 2, 3});
        assertTrue(ShiroSecurity.isAllowedSocket(new InetSocketAddress(namedLocal, 443)), "host pattern");
        InetAddress outside = InetAddress.getByAddress("example.invalid", new byte[]{10, 1, 2, 3});
        assertFalse(ShiroSecurity.isAllowedSocket(new InetSocketAddress(outside, 443)), "outside every rule");
        assertFalse(ShiroSecurity.isAllowedSocket(null));
    }

    @Test
    void socketMixinCancelsRefusedConnects() throws Exception {
        // Called as the mixin runtime calls an @Inject handler: with the target's arguments and a CallbackInfo
        Method handler = MixinSocket.class.getDeclaredMethod("onConnect", SocketAddress.class, int.class, CallbackInfo.class);
        handler.setAccessible(true);
        MixinSocket mixin = new MixinSocket();
        CallbackInfo refused = new CallbackInfo("connect", true);
        handler.invoke(mixin, new InetSocketAddress(InetAddress.getLoopbackAddress(), 1234), 0, refused);
        assertTrue(refused.isCancelled());
        CallbackInfo allowed = new CallbackInfo("connect", true);
        handler.invoke(mixin, new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565), 0, allowed);
        assertFalse(allowed.isCancelled());
    }

    @Test
    void allowedPaths() throws Exception {
        assertTrue(SecurityPolicy.isAllowedPath("config/shiro/shiro.properties"));
        assertFalse(SecurityPolicy.isAllowedPath("config/../../escape.txt"), "a .. escape");
        assertFalse(SecurityPolicy.isAllowedPath(""));
        assertFalse(SecurityPolicy.isAllowedPath(new File("configs/x").getAbsolutePath()), "a sibling sharing the prefix");
    }

    @Test
    void customSecurityManagerOnlyBlocksWhileEnabled() {
        CustomSecurityManager sm = new CustomSecurityManager();
        assertDoesNotThrow(() -> sm.checkConnect("localhost", 8080));
        CustomSecurityManager.enable();
        try {
            assertThrows(SecurityException.class, () -> sm.checkConnect("localhost", 8080));
            assertThrows(SecurityException.class, () -> sm.checkAccept("localhost", 8080));
            assertDoesNotThrow(() -> sm.checkConnect("localhost", 25565));
        } finally {
            CustomSecurityManager.disable();
        }
    }
}
