// Example host: stands in for Fabric Loader's launch and Minecraft's integrated server and client, to start MC³.
package net.fabricmc.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import com.seibel.distanthorizons.common.wrappers.world.ClientLevelWrapper;
import com.seibel.distanthorizons.common.wrappers.world.ServerLevelWrapper;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.level.DhClientServerLevel;
import com.seibel.distanthorizons.core.world.DhClientServerWorld;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import me.cortex.voxy.common.world.service.VoxelIngestService;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * Starts the mod as Fabric and Minecraft would: entrypoints, an integrated server with an overworld,
 * one player who joins, walks, is teleported far away and far up, and leaves, then the stop.
 * Options: {@code --ticks N}, {@code --mod ID=VERSION} (repeatable), {@code --dir PATH}, {@code --seed N},
 * {@code --view-distance N}.
 */
public final class ExampleHost {
    private final Minecraft client = Minecraft.getInstance();
    private IntegratedServer server;
    private ServerPlayer player;
    private int ticks;
    private MemoryConnection connection;
    /** The world's save folder ({@code --dir}'s {@code world}); a fresh temporary one when not set. */
    private Path worldFolder;
    /** Distant Horizons' world when it counts as installed: its levels ask their LOD generators for sections. */
    private DhClientServerWorld dhWorld;

    public static void main(String[] args) throws Exception {
        int phaseTicks = 100;
        long seed = 1L;
        Path dir = Path.of("run");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--ticks" -> phaseTicks = Integer.parseInt(args[++i]);
                case "--seed" -> seed = Long.parseLong(args[++i]);
                case "--dir" -> dir = Path.of(args[++i]);
                case "--view-distance" -> Minecraft.getInstance().options.renderDistance = Integer.parseInt(args[++i]);
                case "--mod" -> {
                    String[] mod = args[++i].split("=", 2);
                    FabricLoader.getInstance().addMod(mod[0], mod.length > 1 ? mod[1] : "0");
                }
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        FabricLoader.getInstance().setConfigDir(dir.resolve("config"));
        ExampleHost host = new ExampleHost();
        host.worldFolder = dir.resolve("world");
        host.run(phaseTicks, seed);
    }

    /** Runs the whole session; returns normally when the server has stopped. */
    public void run(int phaseTicks, long seed) throws Exception {
        JsonObject mod = readModJson();
        FabricLoader.getInstance().addMod(mod.get("id").getAsString(), mod.get("version").getAsString());
        // Fabric also accepts a mixins entry as an object naming a config and an environment; here
        // each entry must be a plain string, or getAsString throws.
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            consultMixinPlugin(config.getAsString());
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        // Each entrypoint must be a class-name string here; Fabric also accepts objects with an
        // adapter and a value, which getAsString rejects.
        for (JsonElement main : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) newInstance(main.getAsString())).onInitialize();
        }
        for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) newInstance(entry.getAsString())).onInitializeClient();
        }

        // The host's one structure: a 24x40x24 tower on the plains at Y 64, in one chunk of every 12x12.
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        Holder<Structure> tower = structures.register(ResourceKey.create(Registries.STRUCTURE,
                Identifier.fromNamespaceAndPath("example", "tower")), new Structure(HolderSet.direct(
                List.of(Biome.CODEC.parse(new JsonPrimitive("minecraft:plains")).getOrThrow())), 64, 24, 40, 24));
        List<Holder<StructureSet>> structureSets = List.of(Holder.direct(new StructureSet(List.of(
                new StructureSet.StructureSelectionEntry(tower, 1)), new RandomSpreadStructurePlacement(12, 4, 14357617))));
        RegistryAccess registries = new RegistryAccess.ImmutableRegistryAccess(List.of(structures));
        server = worldFolder == null
                ? new IntegratedServer(registries, new WorldGenSettings(new WorldOptions(seed, true, false)),
                        new StructureTemplateManager())
                : new IntegratedServer(registries, new WorldGenSettings(new WorldOptions(seed, true, false)),
                        new StructureTemplateManager(), worldFolder);
        client.singleplayerServer = server;
        ResourceKey<Level> overworldKey = ResourceKey.create(
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension")),
                Identifier.fromNamespaceAndPath("minecraft", "overworld"));
        // The overworld is the mod's world preset, decoded through the codecs the mod registered.
        LevelStem overworldStem = WorldPreset.CODEC.parse(readJson(PRESET)).getOrThrow().overworld().orElseThrow();
        DimensionType overworldType = overworldStem.type();
        RandomState randomState = new RandomState(seed);
        ServerLevel overworld = new ServerLevel(server, overworldKey, overworldType, seed, overworldStem.generator(),
                randomState, new ChunkGeneratorStructureState(randomState, seed, structureSets));
        // Unlike Fabric API, SERVER_STARTING never fires here: only the overworld's LOAD, then
        // SERVER_STARTED.
        ServerWorldEvents.LOAD.invoker().onWorldLoad(server, overworld);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        System.out.println("[host] server started with " + overworld.dimension().identifier() + " from " + PRESET);

        // The UUID hashes the bare name, while Minecraft's offline-mode UUID hashes the name with
        // an OfflinePlayer: prefix, so the two differ.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        player = new ServerPlayer(overworld, profile);
        player.setPos(0.5, 80.0, 0.5);
        server.getPlayerList().placeNewPlayer(player);
        connection = MemoryConnection.open(player);
        server.getPlayerList().setViewDistance(client.options.getEffectiveRenderDistance());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(new Connection(true), player),
                new PacketSender() {
                }, server);
        client.level = new ClientLevel(overworldKey, overworldType, registries);
        client.player = new LocalPlayer(client.level, profile);
        loadColumns();
        System.out.println("[host] " + profile.name() + " joined at " + position());
        if (FabricLoader.getInstance().isModLoaded("distanthorizons")) {
            dhWorld = new DhClientServerWorld();
            SharedApi.setDhWorld(dhWorld);
            dhWorld.getOrLoadLevel(ServerLevelWrapper.getWrapper(overworld));
            dhWorld.getOrLoadLevel(ClientLevelWrapper.getWrapper(client.level));
        }

        for (int i = 0; i < phaseTicks; i++) {
            if (i == phaseTicks - 1) {
                // The player places a torch where it stands, in a cube it holds.
                overworld.setBlock(player.blockPosition(), Blocks.TORCH.defaultBlockState(), 3);
            }
            tick(0.2);
        }
        teleport(player.getX() + 100_000.0, player.getY(), player.getZ() - 100_000.0);
        for (int i = 0; i < phaseTicks; i++) {
            tick(0.0);
        }
        teleport(player.getX(), player.getY() + 4_096.0, player.getZ());
        for (int i = 0; i < phaseTicks; i++) {
            tick(0.0);
        }

        if (dhWorld != null) {
            DhClientServerLevel dhLevel = dhWorld.getOrLoadLevel(ServerLevelWrapper.getWrapper(overworld));
            dhWorld.unloadLevel(ClientLevelWrapper.getWrapper(client.level));
            dhWorld.unloadLevel(ServerLevelWrapper.getWrapper(overworld));
            SharedApi.setDhWorld(null);
            System.out.println("[host] Distant Horizons received " + dhLevel.generatedSectionCount() + " LOD sections");
        }
        // The F3 screen's left column as the player sees it before leaving; the host weaves no mixin, so it
        // adds what the F3 mixin (DebugScreenLinesMixin) adds at the method's return.
        List<String> f3 = new DebugScreenOverlay(client).getGameInformation();
        dev.mc3.client.Mc3DebugOverlay.appendLines(client, f3);
        f3.forEach(line -> System.out.println("[host] F3 " + line));
        printBlockEntities();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), client);
        connection.deliverToServer();
        connection.close();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        player.connection.onDisconnect(new DisconnectionDetails("Disconnected"));
        client.player = null;
        client.level = null;
        System.out.println("[host] " + profile.name() + " left");
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        // SERVER_STOPPING is never fired before this, though Fabric API fires it first when a
        // server stops.
        ServerLifecycleEvents.BEFORE_SAVE.invoker().onBeforeSave(server, true, false);
        for (ServerLevel level : server.getAllLevels()) {
            ServerWorldEvents.UNLOAD.invoker().onWorldUnload(server, level);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        client.singleplayerServer = null;
        System.out.println("[host] stopped after " + ticks + " ticks (" + server.getTickCount() + " server ticks)");
        List<String> payloads = connection.summary();
        System.out.println("[host] payloads seen: " + (payloads.isEmpty() ? "none" : payloads.size() + " channels"));
        payloads.forEach(line -> System.out.println("[host]   " + line));
        if (FabricLoader.getInstance().isModLoaded("voxy")) {
            System.out.println("[host] Voxy ingested " + VoxelIngestService.INGESTED.size() + " sections");
        }
    }

    /**
     * One tick of 50 ms, as the server's loop paces them: the rest of the time is slept. The client's
     * position packet comes first, {@code step} blocks east of where the server has the player.
     */
    private void tick(double step) {
        long start = System.nanoTime();
        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(player.getX() + step, player.getY(), player.getZ()));
        connection.deliverToServer();
        // The time check always answers true, whereas Minecraft's loop passes one that reports
        // whether the tick still has time left.
        server.tickServer(() -> true);
        // Only END_SERVER_TICK fires each tick; Fabric API's START_SERVER_TICK and its per-world
        // tick events are never invoked here.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        if (dhWorld != null) {
            dhWorld.serverTick();
        }
        client.player.setPos(player.getX(), player.getY(), player.getZ());
        connection.deliverToClient();
        // As the client does with a position packet: it goes there and acks the teleport; the columns there follow.
        for (Packet<?> packet; (packet = player.connection.getConnection().poll()) != null; ) {
            if (packet instanceof ClientboundPlayerPositionPacket position) {
                client.player.setPos(position.x(), position.y(), position.z());
                player.connection.handleAcceptTeleportPacket(new ServerboundAcceptTeleportationPacket(position.id()));
                loadColumns();
            }
        }
        // As the renderer does each frame: the camera is at the player's eyes.
        client.gameRenderer.mainCamera().position = client.player.getEyePosition();
        // START_CLIENT_TICK is never fired, only the end-of-tick event.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        ticks++;
        // A tick that overran gets a non-positive wait, so parkNanos returns at once; the next
        // tick is not run early to catch up, as Minecraft's server does when it falls behind.
        LockSupport.parkNanos(start + 50_000_000L - System.nanoTime());
    }

    /** The columns the server sends the client: those within the view distance around the player. */
    private List<ChunkPos> columnsInView() {
        int distance = client.options.getEffectiveRenderDistance();
        List<ChunkPos> columns = new ArrayList<>();
        for (int x = (player.getBlockX() >> 4) - distance; x <= (player.getBlockX() >> 4) + distance; x++) {
            for (int z = (player.getBlockZ() >> 4) - distance; z <= (player.getBlockZ() >> 4) + distance; z++) {
                columns.add(new ChunkPos(x, z));
            }
        }
        return columns;
    }

    /** As the client does with the server's column packets: each column in view is loaded afresh. */
    private void loadColumns() {
        columnsInView().forEach(pos -> client.level.getChunkSource().replaceWithPacketData(pos.x(), pos.z()));
    }

    /** How many block entities the client's columns in view hold (those of the cubes mirrored into them). */
    private void printBlockEntities() {
        int blockEntities = 0;
        for (ChunkPos pos : columnsInView()) {
            LevelChunk column = client.level.getChunkSource().getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false);
            blockEntities += column == null ? 0 : column.getBlockEntities().size();
        }
        System.out.println("[host] the client's columns hold " + blockEntities + " block entities");
    }

    private void teleport(double x, double y, double z) {
        System.out.println("[host] payloads so far: " + connection.summary());
        printBlockEntities();
        player.connection.teleport(x, y, z, player.getYRot(), player.getXRot());
        System.out.println("[host] teleported to " + position());
    }

    private String position() {
        return String.format("(%.1f, %.1f, %.1f)", player.getX(), player.getY(), player.getZ());
    }

    private static JsonObject readModJson() throws Exception {
        try (InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IllegalStateException("fabric.mod.json is not on the class path");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The world preset that builds the overworld. */
    private static final String PRESET = "data/mc3/worldgen/world_preset/cubic.json";

    private static JsonElement readJson(String resource) throws Exception {
        try (InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(resource + " is not on the class path");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /**
     * As Fabric hands a mixin config to Mixin: the config's plugin, if it has one, is loaded and asked,
     * per mixin and target, whether the mixin applies (the host applies none: it only reports).
     */
    private static void consultMixinPlugin(String configName) throws Exception {
        JsonObject config = readJson(configName).getAsJsonObject();
        if (!config.has("plugin")) {
            return;
        }
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) newInstance(config.get("plugin").getAsString());
        String mixinPackage = config.get("package").getAsString();
        // Mixin would also pass the plugin its target set (acceptTargets) and ask it for extra
        // mixins (getMixins); neither is called here.
        plugin.onLoad(mixinPackage);
        int targets = 0;
        int applied = 0;
        for (String side : List.of("mixins", "client")) {
            for (JsonElement mixin : config.has(side) ? config.getAsJsonArray(side) : new JsonArray()) {
                String mixinClass = mixinPackage + "." + mixin.getAsString();
                for (String target : mixinTargets(mixinClass)) {
                    targets++;
                    applied += plugin.shouldApplyMixin(target, mixinClass) ? 1 : 0;
                }
            }
        }
        System.out.println("[host] " + configName + ": its plugin applies " + applied + " of " + targets + " mixin targets");
    }

    /** The classes a mixin's {@code @Mixin} names, as Mixin reads them from the class file. */
    private static List<String> mixinTargets(String mixinClass) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream(mixinClass.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            for (int i = 0; annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals("value") || annotation.values.get(i).equals("targets")) {
                    for (Object target : (List<?>) annotation.values.get(i + 1)) {
                        targets.add(target instanceof Type type ? type.getClassName() : (String) target);
                    }
                }
            }
        }
        return targets;
    }

    private static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
