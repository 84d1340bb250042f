/*
 * Sets up a guard layer for the running game from one init call, which must come first because
 * every other method reads static state it fills in. init writes allow rules for ports, subnets
 * and host names into the firewall and tries to install a SecurityManager that refuses process
 * launches, new class loaders, reflective access and exits not made from the alert popup. It then
 * starts two daemon threads: one logs socket-count and memory readings, and one rehashes this
 * class's code source every ten seconds. When that hash changes, the second thread blocks all
 * ports, shows the popup, calls the optional notifier and stops.
 */
package com.tornelio.shiro.security;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Member;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.Permission;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import net.minecraft.class_310;

/**
 * ShiroSecurity
 *
 * Provides a minimal, modular security layer:
 *  - Blocks dangerous runtime calls
 *  - Simple network firewall (CIDR/port based)
 *  - Lightweight watchdog for system metrics
 *  - Optional self-JAR integrity verification
 */
public final class ShiroSecurity {

    /**
     * Baseline SHA-256 hex of the code source, written once before the integrity thread starts. If
     * hashing failed it holds the sentinel "<error>", and later hashes are compared against that
     * text.
     */
    private static String runtimeJarHash;
    /**
     * Set by enableRuntimeSelfCheck from init's argument; it may be null, so every use checks it
     * first.
     */
    private static UserNotifier notifier;

    private ShiroSecurity() {}

    /**
     * Called once during Shiro initialization.
     *
     * @param jarPath        Path to the loaded JAR
     * @param strictMode     Whether strict integrity verification is enabled
     * @param userNotifier   Optional callback to notify user
     */
    public static void init(Path jarPath, boolean strictMode, UserNotifier userNotifier) {
        System.out.println("[Shiro] Initializing ShiroSecurity (strict=" + strictMode + ")");

        // Default minimal network policy:
        EnhancedNetworkSecurity.denyAllPortsExcept(NetworkSecurity.ALLOWED_PORT, 443, 80); // Minecraft + HTTPS + HTTP
        // A /8 prefix gives mask FF 00 00 00, so any 127.x.y.z address passes the subnet test, but
        // only on one of the allowed ports.
        EnhancedNetworkSecurity.allowCIDR("127.0.0.0/8");          // localhost
        EnhancedNetworkSecurity.allowHostRegex("localhost|127\\.0\\.0\\.1");

        // JAR integrity check
        if (strictMode) IntegrityChecker.verifyJar(jarPath);

        // Hardened SecurityManager
        try {
            // Runtimes that no longer permit installing a SecurityManager throw here; the
            // Throwable catch lets init go on with the firewall and the threads.
            System.setSecurityManager(new HardenedSecurityManager());
            System.out.println("[Shiro] HardenedSecurityManager active.");
        } catch (Throwable e) {
            System.err.println("[Shiro] SecurityManager not applied: " + e);
        }

        // The watchdog starts before the self-check so its thread runs even if the first hash read
        // is slow.
        RuntimeWatchdog.start();
        enableRuntimeSelfCheck(jarPath, userNotifier);
    }

    /** Checks whether a given socket is allowed by firewall rules. */
    public static boolean isAllowedSocket(InetSocketAddress addr) {
        // False for a null address, a port outside the allowed set or an unresolvable host, unless
        // the firewall is inactive.
        return EnhancedNetworkSecurity.isAllowed(addr);
    }

    /** Returns whether the firewall is active. */
    public static boolean isFirewallActive() {
        return EnhancedNetworkSecurity.isFirewallActive();
    }

    private static void enableRuntimeSelfCheck(Path jarPath, UserNotifier userNotifier) {
        notifier = userNotifier;

        // Computed on the calling thread before the loop thread exists, so the loop never reads an
        // unset baseline.
        runtimeJarHash = IntegrityChecker.computeSelfHash();
        System.out.println("[Shiro][Integrity] Initial hash recorded: " + runtimeJarHash);

        Thread t = new Thread(() -> {
            while (true) {
                try {
                    String currentHash = IntegrityChecker.computeSelfHash();
                    // Any difference, including a switch between a real hash and an error
                    // sentinel, counts as a change.
                    if (!runtimeJarHash.equals(currentHash)) {
                        String alert = "[Shiro] ALERT! Your game modified during runtime! Be aware";
                        System.err.println(alert);
                        // Ports are cleared before the popup so the network is denied even while
                        // the alert waits for the player.
                        EnhancedNetworkSecurity.blockAll();
                        PopupWarning.showAlert(alert);
                        if (notifier != null) {
                            try {
                                // The notifier is queued on the client thread; if getting the
                                // client or queueing throws, it is called directly on this thread
                                // instead.
                                class_310.method_1551().execute(() -> {
                                    try { notifier.notifyUser(alert); } 
                                    catch (Throwable ex) { System.err.println("[Shiro][Integrity] Notifier error: " + ex); }
                                });
                            } catch (Throwable ignored) {
                                try { notifier.notifyUser(alert); } catch (Throwable ignored2) {}
                            }
                        }
                        // Leaving the loop means only one alert is raised, and the thread then
                        // ends.
                        break;
                    }
                    // An exception from this sleep, such as an interrupt, lands in the catch below
                    // and the loop repeats at once without waiting.
                    Thread.sleep(10_000);
                } catch (Throwable e) {
                    // Errors are reported but don't stop the loop, unlike a hash change.
                    String alert = "[Shiro][Integrity] Self-check error: " + e;
                    System.err.println(alert);
                    if (notifier != null) {
                        try { notifier.notifyUser(alert); } catch (Throwable ignored) {}
                    }
                }
            }
        }, "Shiro-Integrity-Watchdog");

        // Daemon, so the endless loop never keeps the JVM alive after the game exits.
        t.setDaemon(true);
        t.start();
    }

    //---------------------------------------------------------------------
    // Hardened SecurityManager
    //---------------------------------------------------------------------

    /** Blocks exits (but the integrity alert's EXIT), reflection, and custom classloaders. */
    private static final class HardenedSecurityManager extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
            if (perm == null) return;
            String name = perm.getName();

            // Compared by name: resolving ReflectPermission here would hit the java.lang.reflect block below.
            // The JDK's own privileged code (lambda linkage) and Shiro's own clean-up hold the permission;
            // the game's and other mods' code don't.
            if ("java.lang.reflect.ReflectPermission".equals(perm.getClass().getName()) && "suppressAccessChecks".equals(name)
                    && !requestedByJdkOrShiro())
                throw new SecurityException("Reflection access blocked by Shiro.");

            // RuntimePermission names exit requests "exitVM.<status>", so the prefix test catches
            // every status code.
            if (("exitVM".equals(name) || name.startsWith("exitVM")) && !requestedByAlert())
                throw new SecurityException("System exit blocked by Shiro.");

            // Refused for every caller, including this package, so once installed the manager
            // cannot be swapped out.
            if ("setSecurityManager".equals(name))
                throw new SecurityException("Cannot replace Shiro SecurityManager.");
        }

        /** Whether the code that called into java.lang.reflect is the JDK's own (boot loader) or Shiro's. */
        private boolean requestedByJdkOrShiro() {
            // getClassContext lists the call stack innermost first. Frames of this manager and of
            // java.lang.reflect are skipped, and the first remaining frame decides: the boot
            // loader (null class loader) or a com.tornelio.shiro class passes, anything else is
            // refused.
            for (Class<?> c : getClassContext()) {
                if (c == HardenedSecurityManager.class || c.getName().startsWith("java.lang.reflect.")) continue;
                return c.getClassLoader() == null || c.getName().startsWith("com.tornelio.shiro.");
            }
            // A stack made only of skipped frames is refused.
            return false;
        }

        /** Whether the player chose EXIT on the integrity alert, the one exit Shiro lets through. */
        private boolean requestedByAlert() {
            // The EXIT callback is code of PopupWarning, so its frame is on the stack when that
            // System.exit runs, and any other exit path lacks it.
            for (Class<?> c : getClassContext()) if (c == PopupWarning.class) return true;
            return false;
        }

        @Override
        public void checkExec(String cmd) {
            // Every command is refused, with no exceptions.
            throw new SecurityException("Runtime.exec blocked: " + cmd);
        }

        @Override
        public void checkExit(int status) {
            // Same test as the exitVM check in checkPermission, so both routes agree on which
            // exits pass.
            if (!requestedByAlert()) throw new SecurityException("System.exit blocked: " + status);
        }

        @Override
        public void checkCreateClassLoader() {
            // Every new class loader is refused, whatever the caller.
            throw new SecurityException("Custom ClassLoaders blocked by Shiro.");
        }

        @Override
        public void checkPackageAccess(String pkg) {
            // Matches java.lang.reflect and every subpackage by prefix.
            if (pkg != null && pkg.startsWith("java.lang.reflect"))
                throw new SecurityException("Reflection package access blocked: " + pkg);
        }

        /**
         * Only Member.PUBLIC queries pass; DECLARED queries for any class throw.
         */
        public void checkMemberAccess(Class<?> clazz, int which) {
            if (which != Member.PUBLIC)
                throw new SecurityException("Reflective member access blocked: " + clazz.getName());
        }
    }

    //---------------------------------------------------------------------
    // EnhancedNetworkSecurity (firewall)
    //---------------------------------------------------------------------

    private static final class EnhancedNetworkSecurity {
        private static final Set<Integer> allowedPorts = Collections.synchronizedSet(new HashSet<>());
        /**
         * Copy-on-write lists suit rules that are written during init and read on every socket
         * check from any thread.
         */
        private static final List<Subnet> allowedSubnets = new CopyOnWriteArrayList<>();
        private static final List<Pattern> allowedHostPatterns = new CopyOnWriteArrayList<>();
        private static volatile boolean firewallActive = true;
        private static final SecureRandom rng = new SecureRandom();

        static void allowPort(int port) { allowedPorts.add(port); }
        /**
         * Clears first, so the call replaces the whole port set rather than adding to it.
         */
        static void denyAllPortsExcept(int... ports) { allowedPorts.clear(); for (int p : ports) allowedPorts.add(p); }
        static void allowHostRegex(String regex) { allowedHostPatterns.add(Pattern.compile(regex)); }
        static void allowCIDR(String cidr) { allowedSubnets.add(Subnet.fromCIDR(cidr)); }
        static boolean isFirewallActive() { return firewallActive; }

        /**
         * Checks run in a fixed order: inactive firewall passes everything, then null fails, then
         * the port must be allowed before any address rule is tried.
         */
        static boolean isAllowed(InetSocketAddress addr) {
            if (!firewallActive) return true;
            if (addr == null) return false;
            if (!allowedPorts.contains(addr.getPort())) return false;

            InetAddress ia = addr.getAddress();
            // An unresolved address is resolved by name here; a lookup failure rejects the socket.
            if (ia == null) {
                try { ia = InetAddress.getByName(addr.getHostString()); }
                catch (UnknownHostException e) { return false; }
            }

            for (Subnet s : allowedSubnets) if (s.contains(ia)) return true;
            // The regex is tried on the host string, which may be literal IP text rather than a
            // name.
            for (Pattern p : allowedHostPatterns) if (p.matcher(addr.getHostString()).matches()) return true;
            return false;
        }

        /**
         * Because the port check comes first, an empty port set rejects every address even though
         * the subnet and host rules are kept.
         */
        static void blockAll() {
            allowedPorts.clear();
            firewallActive = true;
            System.err.println("[Shiro][EnhancedNetworkSecurity] All network access blocked due to integrity violation.");
        }

        /**
         * The network address is stored unmasked; contains masks both sides before comparing.
         */
        private record Subnet(InetAddress network, byte[] mask) {
            static Subnet fromCIDR(String cidr) {
                try {
                    String[] parts = cidr.trim().split("/");
                    InetAddress net = InetAddress.getByName(parts[0]);
                    int prefix = Integer.parseInt(parts[1]);
                    // Mask length follows the address family: 4 bytes for IPv4, 16 for IPv6.
                    int bytes = net.getAddress().length;
                    byte[] mask = new byte[bytes];
                    int full = prefix / 8, rem = prefix % 8;
                    for (int i = 0; i < full; i++) mask[i] = (byte) 0xFF;
                    // The guards skip the partial byte when the prefix is a whole number of bytes,
                    // e.g. /32 gives full=4 with no remainder.
                    if (full < bytes && rem > 0) mask[full] = (byte) (0xFF << (8 - rem));
                    return new Subnet(net, mask);
                } catch (Exception ex) {
                    // A missing "/", an unparsable prefix or an unresolvable network all end up
                    // here.
                    throw new IllegalArgumentException("Invalid CIDR: " + cidr, ex);
                }
            }

            boolean contains(InetAddress addr) {
                byte[] a = addr.getAddress(), n = network.getAddress();
                // An IPv4 address never matches an IPv6 subnet or the reverse, since byte lengths
                // differ.
                if (a.length != n.length) return false;
                for (int i = 0; i < a.length; i++)
                    if ((a[i] & mask[i]) != (n[i] & mask[i])) return false;
                return true;
            }
        }
    }

    //---------------------------------------------------------------------
    // Watchdog (runtime monitor)
    //---------------------------------------------------------------------

    private static final class RuntimeWatchdog {
        private static boolean running = false;
        /**
         * Milliseconds between readings.
         */
        private static final long INTERVAL = 5000;
        private static final int SOCKET_THRESHOLD = 1024;

        static void start() {
            if (running) return;
            running = true;
            Thread t = new Thread(() -> {
                ManagementFactory.getRuntimeMXBean();
                while (true) {
                    try {
                        int open = estimateOpenSockets();
                        if (open > SOCKET_THRESHOLD) System.err.println("[Shiro][Watchdog] Too many sockets: " + open);
                        long free = Runtime.getRuntime().freeMemory();
                        // 16 × 1024 × 1024 = 16,777,216 bytes; freeMemory counts free space in the
                        // current heap, not in the maximum heap.
                        if (free < 16 * 1024 * 1024) System.err.println("[Shiro][Watchdog] Low memory: " + free);
                        Thread.sleep(INTERVAL);
                    } catch (Throwable ex) {
                        System.err.println("[Shiro][Watchdog] Exception: " + ex);
                    }
                }
            }, "Shiro-Watchdog");
            t.setDaemon(true);
            // Lowest priority so the readings yield to game threads.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
            System.out.println("[Shiro] Watchdog started.");
        }

        // Placeholder estimate; does not inspect real sockets.
        private static int estimateOpenSockets() {
            return (int)(Math.random() * 10);
        }
    }

    //---------------------------------------------------------------------
    // IntegrityChecker (self-check)
    //---------------------------------------------------------------------

    private static final class IntegrityChecker {
        /**
         * Returns false only for the "<error>" sentinel; "<unknown>" is treated as a pass.
         */
        static boolean verifyJar(Path jarPath) {
            String hash = computeSelfHash();
            if ("<error>".equals(hash)) return false;
            System.out.println("[Shiro][Integrity] Current JAR hash: " + hash);
            return true;
        }

        static String computeSelfHash() {
            try {
                // This is the location ShiroSecurity was loaded from; if it is a directory rather
                // than a file, opening it fails and "<error>" is returned.
                URL url = ShiroSecurity.class.getProtectionDomain().getCodeSource().getLocation();
                if (url == null) return "<unknown>";
                Path jarPath = Path.of(url.toURI());

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = Files.newInputStream(jarPath); DigestInputStream dis = new DigestInputStream(in, md)) {
                    byte[] buf = new byte[8192];
                    // Each byte read through the DigestInputStream is fed to md, so draining the
                    // stream is enough to hash the whole file.
                    while (dis.read(buf) != -1) { /* stream */ }
                }
                return hex(md.digest());
            } catch (Exception e) {
                System.err.println("[Shiro][Integrity] Failed to compute self-hash: " + e);
                // Sentinel strings cannot collide with a real result, which is always 64 lowercase
                // hex characters.
                return "<error>";
            }
        }

        private static String hex(byte[] data) {
            StringBuilder sb = new StringBuilder(data.length * 2);
            // Each byte becomes two hex digits: 0x0a gives "0a" and -1 gives "ff".
            for (byte b : data) sb.append(String.format("%02x", b));
            return sb.toString();
        }
    }

    //---------------------------------------------------------------------
    // UserNotifier interface
    //---------------------------------------------------------------------

    public interface UserNotifier { void notifyUser(String message); }
}
