/*
 * Checks the plain rules behind the Voxy integration: node key packing, the shader decoder patch,
 * a window of top-level rows that follows the camera, Y clamping and ring radius, biome gap
 * padding, and which mixins the plugin applies for an installed Voxy version. Key packing is
 * global state switched on by the plugin, so each test resets it and the fake mod list afterwards.
 */
package dev.mc3.compat.voxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules behind the Voxy mixins and their plugin. */
class VoxyRulesTest {
    @AfterEach
    void reset() {
        // The plugin test turns key packing on; turning it off keeps later tests on the default
        // layout.
        VoxyKeyPacking.setActive(false);
        FabricLoader.getInstance().clearMods();
    }

    @Test
    void keysRoundTripAtTheEdgesOfTheTwelveBitLayout() {
        // The corners are the signed limits of 22 bits for x and z (±2097152) and 12 bits for y
        // (±2048), with level 4 read back from the top four bits.
        for (int[] c : new int[][] {{0, 0, 0}, {-1, -1, -1}, {2097151, 2047, -2097152}, {-2097152, -2048, 2097151}, {123, -5, -77}}) {
            long id = VoxyKeyPacking.pack(4, c[0], c[1], c[2]);
            assertEquals(List.of(4L, c[0], c[1], c[2]), List.of(id >>> 60, VoxyKeyPacking.x(id), VoxyKeyPacking.y(id), VoxyKeyPacking.z(id)));
        }
    }

    @Test
    void theShaderPatchReplacesOnlyTheStockDecoder() {
        String stock = "#version 460\n" + VoxyKeyPacking.expectedOldDecoder() + "\nvoid main() {}\n";
        // Fed with CRLF endings, the result has none and holds the replacement y decode instead of
        // the stock decoder.
        String patched = VoxyKeyPacking.patchShader(stock.replace("\n", "\r\n"));
        assertFalse(patched.contains(VoxyKeyPacking.expectedOldDecoder()) || patched.contains("\r"));
        assertTrue(patched.contains("int y = (int(packedPos.x) << 4) >> 20;"));
        // A getLoDPosition without the expected stock body is an error, while source with no such
        // function comes back as the same instance.
        assertThrows(IllegalStateException.class, () -> VoxyKeyPacking.patchShader("ivec3 getLoDPosition(uvec2 p) { return ivec3(0); }"));
        String other = "void main() {}\r\n";
        assertSame(other, VoxyKeyPacking.patchShader(other));
    }

    @Test
    void theWindowFollowsTheCameraRowAddingAndRemovingEachNodeOnce() {
        LongArrayList added = new LongArrayList();
        LongArrayList removed = new LongArrayList();
        // Rows -128 to 127; added and removed node keys are collected in call order.
        VoxyTopLevelWindow window = new VoxyTopLevelWindow(-128, 127, added::add, removed::add);
        window.addCell(3, -4, 0);
        // One cell adds 32 nodes, the first at row -16.
        assertEquals(List.of(32, -16), List.of(added.size(), VoxyKeyPacking.y(added.getLong(0))));
        assertFalse(window.update(700, 1280), "a one-row move is ignored");
        window.addCell(5, 5, 700);
        // With a budget of 1 the larger move is applied only in part, so update reports more to
        // do, and a second call for the same camera reports nothing left.
        assertTrue(window.update(5120, 1), "over budget");
        assertFalse(window.update(5120, 1));
        // The window then starts at row -6, with 84 nodes added and 20 removed; removing both
        // cells brings removals to the 84 added, each once.
        assertEquals(List.of(-6, 84, 20), List.of(window.windowMin(), added.size(), removed.size()));
        window.removeCell(3, -4);
        window.removeCell(5, 5);
        assertEquals(84, removed.size());
    }

    @Test
    void rowsAreClampedToTheKeyLayoutAndTheCubicRingCapped() {
        // Without cubic worlds rows clamp to -8..7, with them to -128..127, the same range the
        // window above uses.
        assertEquals(List.of(-8, 7, -128, 127), List.of(VoxySectionYBounds.clampTopLevelY(-100, false),
                VoxySectionYBounds.clampTopLevelY(100, false), VoxySectionYBounds.clampTopLevelY(-1000, true),
                VoxySectionYBounds.clampTopLevelY(1000, true)));
        // The ring radius is capped at 63 only in the cubic case; 20 passes through, and 100 is
        // kept when not cubic.
        assertEquals(List.of(63, 20, 100), List.of(VoxySectionYBounds.effectiveRingRadius(100, true),
                VoxySectionYBounds.effectiveRingRadius(20, true), VoxySectionYBounds.effectiveRingRadius(100, false)));
        assertTrue(VoxyLightPolicy.shouldIngest(false, false, true), "a level without sky light needs no sky layer");
    }

    @Test
    void biomeGapsReportAFillerAsEmptyOnce() {
        List<String> biomes = new ArrayList<>();
        VoxyBiomeGaps gaps = new VoxyBiomeGaps();
        // Two filler entries precede the real b2 at index 2; the first write to a padded slot
        // returns null instead of the filler, and later writes return the previous value.
        gaps.pad(biomes, "filler");
        gaps.pad(biomes, "filler");
        biomes.add("b2");
        assertNull(gaps.set(biomes, 0, "a"));
        assertEquals("a", gaps.set(biomes, 0, "a2"));
        assertEquals("b2", gaps.set(biomes, 2, "c"));
    }

    @Test
    void thePluginAppliesTheMixinsTheInstalledVoxyFits() {
        // Reads the shipped mixin config so the test follows its plugin, package and client mixin
        // order.
        JsonObject config = JsonParser.parseReader(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("mc3-voxy.mixins.json"))).getAsJsonObject();
        assertEquals(VoxyMixinPlugin.class.getName(), config.get("plugin").getAsString());
        // Biome id, camera Y, key storage, shader, capacity, window, Y clamp, world-section key.
        assertEquals("00000000", decisions(config));
        FabricLoader.getInstance().addMod("voxy", "0.3.0");
        // Voxy 0.3.0 gets only the camera Y, capacity and Y clamp mixins and leaves key packing
        // off; 0.2.18 gets all eight and turns it on.
        assertEquals("01001010", decisions(config));
        assertFalse(VoxyKeyPacking.isActive());
        FabricLoader.getInstance().addMod("voxy", "0.2.18+1.21.10");
        assertEquals("11111111", decisions(config));
        assertTrue(VoxyKeyPacking.isActive());
    }

    private static String decisions(JsonObject config) {
        // A new plugin per call so each decision string reflects only the mod installed at that
        // moment; one digit per client mixin, in config order.
        VoxyMixinPlugin plugin = new VoxyMixinPlugin();
        String mixinPackage = config.get("package").getAsString();
        plugin.onLoad(mixinPackage);
        StringBuilder applied = new StringBuilder();
        config.getAsJsonArray("client").forEach(mixin ->
                applied.append(plugin.shouldApplyMixin("target", mixinPackage + "." + mixin.getAsString()) ? 1 : 0));
        return applied.toString();
    }
}
