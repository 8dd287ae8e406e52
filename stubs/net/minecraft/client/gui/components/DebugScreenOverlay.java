// Stand-in for Minecraft's net.minecraft.client.gui.components.DebugScreenOverlay (only the members MC³ calls).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/** The F3 debug screen; its left column lists game information, ending with the debug charts' keys. */
public class DebugScreenOverlay {
    private final Minecraft minecraft;

    public DebugScreenOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The left column's lines. */
    public List<String> getGameInformation() {
        List<String> lines = new ArrayList<>();
        lines.add("Minecraft");
        if (minecraft.player != null) {
            lines.add(String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f",
                    minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ()));
        }
        if (minecraft.level != null) {
            lines.add(minecraft.level.dimension().identifier().toString());
        }
        lines.add("");
        lines.add("Debug charts: [F3+1] profiler, [F3+2] FPS and TPS, [F3+3] ping and bandwidth");
        return lines;
    }
}
