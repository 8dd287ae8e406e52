// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine (only the members MC³ calls).
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import org.jetbrains.annotations.Nullable;

/** A level's light: one nibble layer per section and light layer, as queued. No propagation. */
public class LevelLightEngine {
    private final Layer sky = new Layer();
    private final Layer block = new Layer();
    private final LongSet emptySections = LongSets.synchronize(new LongOpenHashSet());

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? sky : block;
    }

    /** Stores (or with null, drops) the light data of one section. */
    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        // The data is stored and readable at once. Minecraft's engine queues it and applies it on
        // its next light update.
        Layer target = layer == LightLayer.SKY ? sky : block;
        if (data == null) {
            target.sections.remove(pos.asLong());
        } else {
            target.sections.put(pos.asLong(), data);
        }
    }

    /** Records whether a section holds only air, which decides where light passes freely. */
    public void updateSectionStatus(SectionPos pos, boolean isEmpty) {
        if (isEmpty) {
            emptySections.add(pos.asLong());
        } else {
            emptySections.remove(pos.asLong());
        }
    }

    private static final class Layer implements LayerLightEventListener {
        private final Long2ObjectMap<DataLayer> sections = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());

        @Override
        public @Nullable DataLayer getDataLayerData(SectionPos pos) {
            return sections.get(pos.asLong());
        }
    }
}
