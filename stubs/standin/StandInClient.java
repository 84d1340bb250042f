/* The stand-in client: does the host's part of starting the mod, as the game and Fabric Loader
 * would. It creates the client, reads fabric.mod.json from the mod jar on the class path, runs
 * the preLaunch, main and client entrypoints in their listed order, fires the command
 * registration callback, then reads lines from standard input:
 *   /...       runs a chat command         tick N     runs N client ticks
 *   join NAME  sets a world named NAME     leave      disconnects and clears the world
 *   hud FILE   renders one HUD frame as PNG          sleep MS   waits
 *   press yes|no  presses a button of the open confirm screen */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_638;

public final class StandInClient {
    private final class_310 client = new class_310();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final FabricClientCommandSource source = message -> System.out.println(message.getString());

    public static void main(String[] args) throws Exception {
        StandInClient standIn = new StandInClient();
        standIn.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) standIn.handle(line.trim());
        }
    }

    private void start() throws Exception {
        ClassLoader loader = StandInClient.class.getClassLoader();
        JsonObject mod = readJson(loader, "fabric.mod.json");
        System.out.println("[StandIn] Loading " + mod.get("name").getAsString() + " " + mod.get("version").getAsString());
        if (mod.has("mixins")) {
            for (JsonElement config : mod.getAsJsonArray("mixins")) MixinHooks.load(config.getAsString(), loader);
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (String type : new String[]{"preLaunch", "main", "client"}) {
            if (!entrypoints.has(type)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(type)) {
                Object entry = Class.forName(name.getAsString(), true, loader).getDeclaredConstructor().newInstance();
                switch (type) {
                    case "preLaunch" -> ((PreLaunchEntrypoint) entry).onPreLaunch();
                    case "main" -> ((ModInitializer) entry).onInitialize();
                    default -> ((ClientModInitializer) entry).onInitializeClient();
                }
            }
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        System.out.println("[StandIn] Ready.");
    }

    static JsonObject readJson(ClassLoader loader, String name) throws Exception {
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) throw new IllegalStateException("No " + name + " on the class path");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private void handle(String line) {
        String[] words = line.split("\\s+", 2);
        try {
            switch (words[0]) {
                case "tick" -> {
                    for (int i = 0; i < Integer.parseInt(words[1]); i++) {
                        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                        client.runTasks();
                    }
                }
                case "join" -> client.field_1687 = new class_638(words[1]);
                case "leave" -> {
                    if (client.field_1687 != null) client.field_1687.disconnect();
                    client.field_1687 = null;
                }
                case "hud" -> renderHud(new File(words[1]));
                case "sleep" -> Thread.sleep(Long.parseLong(words[1]));
                case "press" -> ((class_410) client.field_1755).press("yes".equals(words[1]));
                default -> {
                    if (line.startsWith("/")) dispatcher.execute(line.substring(1), source);
                    else System.out.println("[StandIn] Unknown input: " + line);
                }
            }
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println("[StandIn] " + line + " failed: " + e);
        }
    }

    private void renderHud(File file) throws Exception {
        BufferedImage frame = new BufferedImage(320, 180, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(0x20, 0x24, 0x2c));
        g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        g.dispose();
        HudRenderCallback.EVENT.invoker().onHudRender(new class_332(frame), 1.0f);
        ImageIO.write(frame, "png", file);
        System.out.println("[StandIn] HUD frame written to " + file);
    }
}
