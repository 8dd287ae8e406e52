/*
 * Checks how Mc3Config.load treats its JSON file in a temporary Fabric config directory. An absent
 * file is written with the defaults, and edits to it are picked up by the next load. A partial
 * file keeps the defaults for the keys it lacks. A malformed file leaves the defaults in force and
 * is not rewritten. Config state is static and shared across the JVM, so each test ends by
 * deleting the file and loading again.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mc3ConfigTest {
    @TempDir
    Path dir;

    private Path file;

    /**
     * Points Fabric at a fresh config folder inside the temp directory before each test, so load
     * reads and writes only there; the file may not exist yet.
     */
    @BeforeEach
    void configDir() {
        FabricLoader.getInstance().setConfigDir(dir.resolve("config"));
        file = dir.resolve("config").resolve(Mc3Config.FILE_NAME);
    }

    /** The defaults again, so later tests in this JVM do not see the values these tests read. */
    @AfterEach
    void defaultsAgain() throws Exception {
        Files.deleteIfExists(file);
        Mc3Config.load();
    }

    @Test
    void absentFileIsWrittenWithTheDefaultsAndReadBack() throws Exception {
        Mc3Config.load();

        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("per_cube", written.get("generationMode").getAsString());
        assertTrue(written.get("dhLodEnabled").getAsBoolean());
        assertEquals(-64, written.get("dhWindowMinY").getAsInt());
        assertEquals("per_cube", Mc3Config.get().generationMode());

        // Edits the written JSON and loads again: the second load must take its values from the
        // file rather than keep those already in memory.
        written.addProperty("farLodRadius", 48);
        written.addProperty("generationMode", "column");
        Files.writeString(file, written.toString());
        Mc3Config.load();

        assertEquals(48, Mc3Config.get().farLodRadius);
        assertEquals("column", Mc3Config.get().generationMode());
    }

    @Test
    void keysMissingFromTheFileKeepTheirDefaults() throws Exception {
        // The folder is made by hand because load has not yet run to create it.
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"farLodEnabled\": false}");

        Mc3Config.load();

        assertFalse(Mc3Config.get().farLodEnabled);
        assertTrue(Mc3Config.get().stubCoveredColumnSaves);
        assertEquals(16, Mc3Config.get().voxyViewDistance);
    }

    @Test
    void unreadableFileFallsBackToTheDefaultsAndIsLeftAlone() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{ not json");

        Mc3Config.load();

        assertTrue(Mc3Config.get().farLodEnabled);
        // The malformed text is still there unchanged, so load did not replace a file it could not
        // parse.
        assertEquals("{ not json", Files.readString(file));
    }
}
