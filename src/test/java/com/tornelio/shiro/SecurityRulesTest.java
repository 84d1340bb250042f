package com.tornelio.shiro;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tornelio.shiro.mixin.MixinDatagramSocket;
import com.tornelio.shiro.mixin.MixinServerSocket;
import com.tornelio.shiro.mixin.MixinSocket;
import com.tornelio.shiro.security.CustomSecurityManager;
import com.tornelio.shiro.security.SecurityPolicy;
import com.tornelio.shiro.security.ShiroSecurity;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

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

    /** Calls a handler as the mixin runtime calls an @Inject handler: with the target's arguments and a CallbackInfo. */
    private static void callHandler(Object mixin, String name, CallbackInfo ci, Object... args) throws Throwable {
        Method handler = Arrays.stream(mixin.getClass().getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        handler.setAccessible(true);
        Object[] withCi = Arrays.copyOf(args, args.length + 1);
        withCi[args.length] = ci;
        try {
            handler.invoke(mixin, withCi);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    void socketMixinsRefuseBlockedAddressesWithAnError() throws Throwable {
        InetSocketAddress blocked = new InetSocketAddress(InetAddress.getLoopbackAddress(), 1234);
        CallbackInfo refused = new CallbackInfo("connect", true);
        // The caller gets the refusal, as from a security manager, not a socket that silently stays unconnected
        assertThrows(SecurityException.class, () -> callHandler(new MixinSocket(), "onConnect", refused, blocked, 0));
        assertTrue(refused.isCancelled());
        assertThrows(SecurityException.class, () -> callHandler(new MixinServerSocket(), "onBind", new CallbackInfo("bind", true), blocked, 50));
        assertThrows(SecurityException.class, () -> callHandler(new MixinDatagramSocket(), "onConnect", new CallbackInfo("connect", true), blocked));
        assertThrows(SecurityException.class, () -> callHandler(new MixinDatagramSocket(), "onBind", new CallbackInfo("bind", true), blocked));
        CallbackInfo allowed = new CallbackInfo("connect", true);
        callHandler(new MixinSocket(), "onConnect", allowed, new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565), 0);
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
            assertDoesNotThrow(() -> sm.checkConnect("example.invalid", -1), "a host name lookup has no port");
            assertDoesNotThrow(() -> sm.checkConnect("example.invalid", -1, null));
            assertThrows(SecurityException.class, () -> sm.checkListen(8080));
            assertDoesNotThrow(() -> sm.checkAccept("localhost", 51234), "an accepted peer's own random port");
            assertDoesNotThrow(() -> sm.checkConnect("localhost", 25565));
        } finally {
            CustomSecurityManager.disable();
        }
    }
}
