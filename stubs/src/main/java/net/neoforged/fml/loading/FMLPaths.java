// Stand-in for NeoForge FML's FMLPaths (loader, not rebuilt): only what this mod calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    /** ./config under the working directory, or the folder named by system property fml.configDir. */
    CONFIGDIR;

    /** The folder, created when missing; the property is read on every call. */
    public Path get() {
        String dir = System.getProperty("fml.configDir");
        Path path = (dir == null || dir.isBlank() ? Paths.get("config") : Paths.get(dir)).toAbsolutePath();
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }
}
