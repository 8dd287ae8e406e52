// Stand-in for Voxy's me.cortex.voxy.common.world.other.Mapper (only what MC³'s biome-id mixin names).
package me.cortex.voxy.common.world.other;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Voxy's biome ids: the stored ids are loaded into a list indexed by id, unused ids padded. */
public class Mapper {
    private final List<String> biomes = new ArrayList<>();

    public void loadBiomes(Map<Integer, String> stored) {
        for (Map.Entry<Integer, String> entry : stored.entrySet()) {
            int id = entry.getKey();
            while (biomes.size() <= id) {
                biomes.add(null);
            }
            String old = biomes.set(id, entry.getValue());
            if (old != null) {
                throw new IllegalStateException("Biome id " + id + " is stored twice: " + old + " and " + entry.getValue());
            }
        }
    }
}
