/*
 * Chooses the platform library from os.name and os.arch and copies it out of the class path into a
 * temporary file. It then loads that copy with System.load, which takes only an absolute file path
 * and cannot read from inside a jar. Every failure reaches the caller as an unchecked exception.
 */
package com.tornelio.shiro.natives;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class NativeLoader {
    public static void load() {
        String os = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch");
        // aarch64 becomes arm64, any other value containing 64 (amd64, for example) becomes x64,
        // and everything else becomes x86. On Linux amd64 this gives
        // natives/linux-x64/libshironative.so.
        String arch = osArch.equals("aarch64") ? "arm64" : osArch.contains("64") ? "x64" : "x86";
        String libPath;

        if (os.contains("win")) {
            libPath = "natives/windows-" + arch + "/shironative.dll";
        } else if (os.contains("mac")) {
            libPath = "natives/macos-" + arch + "/libshironative.dylib";
        } else if (os.contains("nux") || os.contains("nix")) {
            libPath = "natives/linux-" + arch + "/libshironative.so";
        } else {
            // Unchecked, like the RuntimeException below, so a caller without a catch fails class
            // initialization.
            throw new UnsupportedOperationException("Unsupported OS: " + os);
        }

        // The library is bundled as a resource, so copy it to a temp file before loading
        try (InputStream in = NativeLoader.class.getClassLoader().getResourceAsStream(libPath)) {
            if (in == null) {
                throw new IOException("Missing native library: " + libPath);
            }
            // The suffix is taken from the last dot, .so for example, so the temporary copy keeps
            // the extension the platform loader expects.
            Path tempFile = Files.createTempFile("shironative-", libPath.substring(libPath.lastIndexOf('.')));
            Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
            // Every call makes a fresh temporary file, so repeated loads leave one copy per call
            // until the JVM exits.
            tempFile.toFile().deleteOnExit();
            System.load(tempFile.toAbsolutePath().toString());
        } catch (IOException e) {
            throw new RuntimeException("Failed to load native library: " + libPath, e);
        }
    }
}
