package dev.mc3.server;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.mc3.worldgen.Mc3Worldgen;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Test helper: the mod started, and the shipped preset's overworld loaded on a stand-in server as the host loads it. */
final class PresetWorld {
    private PresetWorld() {}

    /** Starts the mod's worldgen and server parts and decodes the preset's overworld. */
    static LevelStem start() throws IOException {
        Mc3Worldgen.init();
        Mc3Server.init();
        // The shipped preset is read from the classpath as UTF-8 and must hold an overworld.
        try (var in = new InputStreamReader(PresetWorld.class.getClassLoader()
                .getResourceAsStream("data/mc3/worldgen/world_preset/cubic.json"), StandardCharsets.UTF_8)) {
            return WorldPreset.CODEC.parse(JsonParser.parseReader(in)).getOrThrow().overworld().orElseThrow();
        }
    }

    /** A server over {@code folder} whose overworld (cubic, or without a generator) is loaded. */
    static ServerLevel load(LevelStem overworld, Path folder, boolean cubic) {
        MinecraftServer server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of(
                new MappedRegistry<>(Registries.STRUCTURE))), new WorldGenSettings(new WorldOptions(5L, false, false)),
                new StructureTemplateManager(), folder);
        RandomState random = new RandomState(5L);
        ServerLevel level = new ServerLevel(server, ResourceKey.create(ResourceKey.createRegistryKey(
                Identifier.fromNamespaceAndPath("minecraft", "dimension")), Identifier.fromNamespaceAndPath("minecraft",
                "overworld")), overworld.type(), 5L, cubic ? overworld.generator() : null, random,
                new ChunkGeneratorStructureState(random, 5L, List.of()));
        // Fires the world-load event as the host would, so listeners see the level loaded.
        ServerWorldEvents.LOAD.invoker().onWorldLoad(server, level);
        return level;
    }

    /** A player placed at the spawn column of {@code level}, on a server whose view distance is one cube. */
    static ServerPlayer placePlayer(ServerLevel level) {
        // The view distance is set before the player joins, so the join uses it.
        level.getServer().getPlayerList().setViewDistance(1);
        ServerPlayer player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Player"));
        // The middle of block column (8, 8) in chunk (0, 0); Y 88 lies in cube row 88 >> 4 = 5.
        player.setPos(8.5, 88.0, 8.5);
        level.getServer().getPlayerList().placeNewPlayer(player);
        return player;
    }
}
