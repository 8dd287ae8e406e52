/*
 * Connects MC3's LOD generation to Distant Horizons on the server. install() binds a
 * save-structure override and hooks level load, level unload and the end of each server tick. A
 * load event creates and registers a DhLodGenerator for qualifying levels, unload removes and
 * closes it, and the tick hook drives every registered generator. The GENERATORS map is the state
 * shared by these hooks, and debugSnapshots() reads it for status output.
 */
package dev.mc3.compat.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.override.levelHandling.IDhApiSaveStructure;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelUnloadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import dev.mc3.Mc3;
import dev.mc3.Mc3Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;

/**
 * Server-side LOD registration: one generator per cubic level, all ticked at the end of each
 * server tick. Each generator is told the nearest queued distance of the other generators.
 */
public final class DhLodBridge {
    public record GeneratorSnapshot(int slab, int minY, int maxYExclusive, int queued, int running,
                                    long done, long rejected) {
    }

    /**
     * A concurrent map lets load and unload events add or remove entries while the tick hook
     * iterates, without ConcurrentModificationException; an iteration may miss or include an entry
     * changed mid-tick.
     */
    private static final Map<IDhApiLevelWrapper, DhLodGenerator> GENERATORS =
            new ConcurrentHashMap<>();
    private static boolean installed;

    private DhLodBridge() {
    }

    /**
     * Synchronized together with the installed flag so that repeated calls bind the override and
     * register the hooks only once.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        DhApi.overrides.bind(IDhApiSaveStructure.class, new DhSlabSaveStructure());
        DhApiEventRegister.on(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent() {
            @Override
            public void onLevelLoad(DhApiEventParam<DhApiLevelLoadEvent.EventParam> event) {
                register(event.value.levelWrapper);
            }
        });
        DhApiEventRegister.on(DhApiLevelUnloadEvent.class, new DhApiLevelUnloadEvent() {
            @Override
            public void onLevelUnload(DhApiEventParam<DhApiLevelUnloadEvent.EventParam> event) {
                // Only levels that reached GENERATORS are closed here; levels skipped or refused
                // at load have no entry and are ignored.
                DhLodGenerator removed = GENERATORS.remove(event.value.levelWrapper);
                if (removed != null) {
                    removed.close();
                }
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (GENERATORS.isEmpty()) {
                return;
            }
            for (DhLodGenerator generator : GENERATORS.values()) {
                try {
                    // Example: generators A, B and C with nearest queued distances 5, 9 and 12 get
                    // 9, 5 and 5; a lone generator gets Long.MAX_VALUE.
                    long otherNearest = Long.MAX_VALUE;
                    if (GENERATORS.size() > 1) {
                        for (DhLodGenerator other : GENERATORS.values()) {
                            if (other != generator) {
                                otherNearest = Math.min(otherNearest, other.nearestQueuedDistance());
                            }
                        }
                    }
                    generator.tick(server, otherNearest);
                } catch (RuntimeException failure) {
                    Mc3.LOGGER.warn("Distant Horizons LOD tick failed: {}", failure.toString());
                }
            }
        });
        Mc3.LOGGER.info("Distant Horizons {} detected: cubic levels are shown to it as a {}-block window and served by MC3's LOD generator",
                DistantHorizonsCompat.installedVersion(), DistantHorizonsCompat.WINDOW_HEIGHT);
    }

    private static void register(IDhApiLevelWrapper wrapper) {
        // A level qualifies only with dhLodEnabled set in the config, a ServerLevel behind the
        // wrapper, and DistantHorizonsCompat.windowed true for it.
        if (!Mc3Config.get().dhLodEnabled
                || !(wrapper.getWrappedMcObject() instanceof ServerLevel level)) {
            return;
        }
        if (!DistantHorizonsCompat.windowed(level)) {
            return;
        }
        DhLodGenerator generator = new DhLodGenerator(level, wrapper);
        DhApiResult<Void> result =
                DhApi.worldGenOverrides.registerWorldGeneratorOverride(wrapper, generator);
        // The generator is tracked and ticked only after Distant Horizons accepts it.
        if (result.success) {
            GENERATORS.put(wrapper, generator);
            Mc3.LOGGER.info("Registered MC3 Distant Horizons generator for {} (window Y {}..{})",
                    level.dimension().identifier(), wrapper.getMinHeight(),
                    DistantHorizonsCompat.windowMaxY(wrapper.getMinHeight()));
        } else {
            Mc3.LOGGER.warn("Distant Horizons refused MC3's world generator for {}: {}",
                    level.dimension().identifier(), result.message);
        }
    }

    public static List<GeneratorSnapshot> debugSnapshots() {
        return GENERATORS.values().stream()
                .map(generator -> new GeneratorSnapshot(generator.slabIndex(), generator.bandMinY(),
                        generator.bandMaxYExclusive(), generator.queuedSections(),
                        generator.runningSections(), generator.completedSections(),
                        generator.rejectedSections()))
                .toList();
    }
}
