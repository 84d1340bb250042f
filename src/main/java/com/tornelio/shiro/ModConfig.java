package com.tornelio.shiro;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * The player's settings, kept in config/shiro/shiro.properties. A missing file is written with
 * the defaults; an unreadable one falls back to them.
 */
public class ModConfig {
    private static final String PATH = "config/shiro/shiro.properties";

    public boolean autoStartMemoryThread = true;
    public boolean enableMinimumCleanup = true;
    public long minimumCleanupIntervalMillis = 5_000L;
    public boolean enableMediumCleanup = true;
    public int mediumCleanupIntervalMinutes = 5;
    public boolean enableHardCleanup = true;
    public double hardCleanupThreshold = 0.85;
    public long hardCleanupMinIntervalMillis = 60_000L;
    public boolean clearParticlesDuringCleanup = true;
    public boolean makeDumpSave = true;
    public boolean enableSecuritySandbox = false;
    public double unusedClearMinutes = 10.0;
    public boolean logCleanupStats = false;

    public static ModConfig load() {
        ModConfig config = new ModConfig();
        File file = new File(PATH);
        Properties props = new Properties();
        try {
            if (!file.exists()) {
                for (Field f : ModConfig.class.getFields()) {
                    props.setProperty(f.getName(), String.valueOf(f.get(config)));
                }
                file.getParentFile().mkdirs();
                try (Writer out = new FileWriter(file)) {
                    props.store(out, "Shiro settings");
                }
                return config;
            }
            try (Reader in = new FileReader(file)) {
                props.load(in);
            }
            for (Field f : ModConfig.class.getFields()) {
                String value = props.getProperty(f.getName());
                if (value == null) continue;
                value = value.trim();
                if (f.getType() == boolean.class) f.setBoolean(config, Boolean.parseBoolean(value));
                else if (f.getType() == int.class) f.setInt(config, Integer.parseInt(value));
                else if (f.getType() == long.class) f.setLong(config, Long.parseLong(value));
                else f.setDouble(config, Double.parseDouble(value));
            }
            return config;
        } catch (Exception e) {
            System.err.println("[Shiro] Could not read " + PATH + ", using defaults: " + e);
            return new ModConfig();
        }
    }
}
