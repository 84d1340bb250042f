/* Part of the stand-in client. No mixin runtime runs here, so the client reads the mod's mixin
 * configs at start, finds each mixin's targets and its @Inject handlers at HEAD, and calls those
 * handlers when a stand-in class runs the targeted method (class_638.disconnect). */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class MixinHooks {
    private record Handler(MethodHandle handler, boolean cancellable) {}

    private static final Map<String, List<Handler>> HEADS = new HashMap<>();

    private MixinHooks() {}

    static void load(String configName, ClassLoader loader) throws Exception {
        JsonObject config = StandInClient.readJson(loader, configName);
        String pkg = config.get("package").getAsString();
        for (String side : new String[]{"mixins", "client"}) {
            if (!config.has(side)) continue;
            for (JsonElement e : config.getAsJsonArray(side)) register(pkg + "." + e.getAsString(), loader);
        }
    }

    private static void register(String mixinName, ClassLoader loader) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(mixinName.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        Class<?> mixinClass = Class.forName(mixinName, true, loader);
        Constructor<?> ctor = mixinClass.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object mixin = ctor.newInstance();
        for (String target : targets(node)) {
            for (Method m : mixinClass.getDeclaredMethods()) {
                Inject inject = m.getAnnotation(Inject.class);
                if (inject == null || Arrays.stream(inject.at()).noneMatch(at -> "HEAD".equals(at.value()))) continue;
                m.setAccessible(true);
                // Bound now: the mod's security manager refuses java.lang.reflect once it is in
                MethodHandle handler = MethodHandles.lookup().unreflect(m).bindTo(mixin);
                for (String method : inject.method()) {
                    String name = method.contains("(") ? method.substring(0, method.indexOf('(')) : method;
                    HEADS.computeIfAbsent(target + "#" + name, k -> new ArrayList<>()).add(new Handler(handler, inject.cancellable()));
                }
            }
        }
    }

    private static List<String> targets(ClassNode node) {
        List<String> targets = new ArrayList<>();
        if (node.invisibleAnnotations == null) return targets;
        for (AnnotationNode a : node.invisibleAnnotations) {
            if (!"Lorg/spongepowered/asm/mixin/Mixin;".equals(a.desc) || a.values == null) continue;
            for (int i = 0; i < a.values.size(); i += 2) {
                if (!"value".equals(a.values.get(i))) continue;
                for (Object t : (List<?>) a.values.get(i + 1)) targets.add(((Type) t).getClassName());
            }
        }
        return targets;
    }

    /** Runs the HEAD handlers injected into target's method, with the method's arguments. */
    public static void head(Object target, String method, Object... args) {
        for (Handler h : HEADS.getOrDefault(target.getClass().getName() + "#" + method, List.of())) {
            Object[] callArgs = Arrays.copyOf(args, args.length + 1);
            callArgs[args.length] = new CallbackInfo(method, h.cancellable());
            try {
                h.handler().invokeWithArguments(callArgs);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
