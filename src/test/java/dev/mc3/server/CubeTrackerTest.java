/*
 * Starts the mod once on a preset world. Before each test it loads a level in a temporary
 * directory, places a player, opens an in-memory connection and fires the join event; after each
 * test it fires disconnect and world unload. Tests count sent payloads per channel from the
 * connection's summary, tick the server or a CubeSender by hand, and capture System.err to check
 * the movement gate's log lines. The cases cover delivery of the 27 cubes around CENTRE, block
 * updates, resyncs, nearest-first budgeted sending, the legacy fallback, the choice of sky light,
 * and the gate's holds, rejects and teleport acks.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeResyncRequestPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.MemoryConnection;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.dimension.LevelStem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player of a cubic stand-in server joined through Mc3Server's handlers, with a view one cube around. */
class CubeTrackerTest {
    /**
     * The summary line prefix of a channel; the text after it starts with that channel's payload
     * count.
     */
    private static final String V3 = "S2C mc3:cube_with_light_v3: ";
    private static final CubePos CENTRE = CubePos.of(0, 5, 0);
    private static LevelStem overworld;
    private static boolean compactReceiver;

    @TempDir
    Path world;
    private ServerLevel level;
    private ServerPlayer player;
    private MemoryConnection connection;

    @BeforeAll
    static void startTheMod() throws Exception {
        overworld = PresetWorld.start();
        // A no-op client receiver for the compact type, so the client side accepts that channel.
        // The result is kept so teardown unregisters only a receiver this class added.
        compactReceiver = ClientPlayNetworking.registerGlobalReceiver(CubeWithLightV2Payload.TYPE, (payload, context) -> { });
    }

    @AfterAll
    static void stopTheClient() {
        if (compactReceiver) {
            ClientPlayNetworking.unregisterGlobalReceiver(CubeWithLightV2Payload.TYPE.id());
        }
    }

    @BeforeEach
    void join() {
        level = PresetWorld.load(overworld, world, true);
        player = PresetWorld.placePlayer(level);
        connection = MemoryConnection.open(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(new Connection(true), player),
                new PacketSender() { }, level.getServer());
    }

    @AfterEach
    void leave() {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, level.getServer());
        connection.close();
        ServerWorldEvents.UNLOAD.invoker().onWorldUnload(level.getServer(), level);
    }

    private static void await(BooleanSupplier done, Runnable step) {
        // Polls for up to 120 s (120,000,000,000 ns), running step after each failed check and
        // failing with "timed out" once the deadline passes.
        for (long end = System.nanoTime() + 120_000_000_000L; !done.getAsBoolean(); step.run()) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.onSpinWait();
        }
    }

    private int payloads(String channel) {
        // Adds up the leading count of every summary line for the channel.
        return connection.summary().stream().filter(line -> line.startsWith(channel))
                .mapToInt(line -> Integer.parseInt(line.substring(channel.length()).split(" ")[0])).sum();
    }

    private void tickUntilSent() {
        CubeSender sender = CubeTracker.sender(player);
        // Fires the end-of-tick event until the sender holds a payload for each of the 27 cubes in
        // view.
        await(() -> around().allMatch(sender::hasPayload),
                () -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(level.getServer()));
    }

    private static Stream<CubePos> around() {
        // Maps 0..26 onto a 3×3×3 block: x = i % 3 - 1, y = i / 3 % 3 + 4 and z = i / 9 - 1, so i
        // = 13 gives (0, 5, 0), which is CENTRE.
        return IntStream.range(0, 27).mapToObj(i -> CubePos.of(i % 3 - 1, i / 3 % 3 + 4, i / 9 - 1));
    }

    @Test
    void aJoiningPlayerReceivesTheCubesOfItsViewOnly() {
        tickUntilSent();
        assertEquals(27, payloads(V3));
        // (2, 5, 0) is two cubes out, past the view of one cube around CENTRE.
        assertFalse(CubeTracker.sender(player).hasPayload(CubePos.of(2, 5, 0)));
        assertTrue(Mc3DebugStatus.overlayLines(level, player.getUUID()).get(1).startsWith("[MC3] send: 27/27 cubes"));
    }

    @Test
    void aChangedBlockReachesThePlayerAsABlockUpdate() {
        tickUntilSent();
        // Block (3, 85, 4) lies in CENTRE, since 85 / 16 = 5, at local (3, 85 - 80, 4) = (3, 5,
        // 4). That local position is checked in the repository below.
        assertTrue(level.setBlock(new BlockPos(3, 85, 4), Blocks.TORCH.defaultBlockState(), 3));
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(level.getServer());
        assertEquals(1, payloads("S2C mc3:cube_block_updates_v1: "));
        assertSame(Blocks.TORCH.defaultBlockState(), LevelCubeRepository.getIfPresentOrNull(level).getIfLoaded(CENTRE)
                .orElseThrow().section().getBlockState(3, 5, 4));
    }

    @Test
    void aResyncRequestSendsTheNamedCubeAgain() {
        tickUntilSent();
        connection.sendToServer(new CubeResyncRequestPayload(List.of(CENTRE)));
        connection.deliverToServer();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(level.getServer());
        // One resend on top of the first 27.
        assertEquals(28, payloads(V3));
    }

    /** The sender's cubes all resident and none sent yet, ticked by hand. */
    private CubeSender residentView() {
        CubeSender sender = CubeTracker.sender(player);
        // A zero budget sends nothing, so the counts in the tests that follow start from zero.
        sender.tick(0);
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        await(() -> around().allMatch(repository::isReferencedResident), () -> { });
        return sender;
    }

    @Test
    void theNearestReadyCubesGoFirstWithinTheBudgetAndEachOnlyOnce() {
        CubeSender sender = residentView();
        // With a budget of five, CENTRE goes first and the rest come from the cubes nearest it.
        sender.tick(5);
        assertEquals(5, payloads(V3));
        assertTrue(sender.hasPayload(CENTRE));
        around().filter(sender::hasPayload).forEach(pos -> assertEquals(1, Math.abs(pos.x()) + Math.abs(pos.y() - 5)
                + Math.abs(pos.z()), 1, pos + " is a face neighbour or the centre"));
        // Two large budgets send the remaining 22 and then nothing, so the total stays at 27: no
        // cube is sent twice.
        sender.tick(100);
        sender.tick(100);
        assertEquals(27, payloads(V3));
    }

    @Test
    void aClientWithoutTheCompactChannelGetsTheLegacyOne() {
        CubeSender sender = residentView();
        // The removed handler is put back in finally so later tests still see a client with the
        // compact channel. The cast is needed because unregister returns an untyped handler.
        var compact = ClientPlayNetworking.unregisterGlobalReceiver(CubeWithLightV2Payload.TYPE.id());
        try {
            sender.tick(1);
        } finally {
            ClientPlayNetworking.registerGlobalReceiver(CubeWithLightV2Payload.TYPE,
                    (ClientPlayNetworking.PlayPayloadHandler<CubeWithLightV2Payload>) compact);
        }
        assertEquals(0, payloads(V3));
        assertEquals(1, payloads("S2C mc3:cube_with_light_v3_legacy_light: "));
    }

    @Test
    void theSkyComesFromTheEngineLiftedOpenBelowThenTheDerivedThenTheStoredLayer() {
        // The stored layer is 0xFF everywhere except byte 1, which is 0x0F.
        CompactLightLayer stored = layer(0xFF, 0xFF, 0x0F);
        CompactLightLayer derived = layer(0x33, 0x33, 0x33);
        // Whenever the first flag is false, the stored layer is used whatever the others hold.
        assertSame(stored, CubeData.deliverySkyLight(false, layer(0x77, 0x50, 0), stored, () -> derived));
        // With an absent engine layer, the derived supplier comes next; when it too gives absent,
        // the stored layer is used.
        assertSame(stored, CubeData.deliverySkyLight(true, CompactLightLayer.absent(), stored, CompactLightLayer::absent));
        assertSame(derived, CubeData.deliverySkyLight(true, CompactLightLayer.absent(), stored, () -> derived));
        // Zero nibbles of the engine layer take the stored value and lit ones stay. Byte 0, 0x50,
        // becomes 0x5F, with its low 0 lifted to F. Byte 1, 0x00, becomes 0x0F from stored 0x0F.
        // Byte 2, 0x77, stays.
        byte[] lifted = CubeData.deliverySkyLight(true, layer(0x77, 0x50, 0), stored, () -> derived).toLegacyBytes();
        assertEquals(List.of((byte) 0x5F, (byte) 0x0F, (byte) 0x77), List.of(lifted[0], lifted[1], lifted[2]));
        CompactLightLayer lit = layer(0x77, 0x77, 0x77);
        assertSame(lit, CubeData.deliverySkyLight(true, lit, stored, () -> derived), "no dark cell to lift");
    }

    private static String log(Runnable run) {
        // Swaps System.err for an in-memory stream while run runs, and restores it in finally even
        // if an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The client steps {@code dx} east and acks a teleport back; true when the server took the step. */
    private boolean step(double dx) {
        double x = player.getX();
        // Y and Z are fixed at 88.0 and 8.5; only X moves.
        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(x + dx, 88.0, 8.5));
        acknowledge();
        // A rejected move leaves X unchanged, since the server sends the player back and
        // acknowledge answers that teleport.
        return player.getX() != x;
    }

    private void acknowledge() {
        // Answers every outbound packet as a teleport; the connection is expected to hold only
        // position packets at this point.
        for (Packet<?> packet; (packet = player.connection.getConnection().poll()) != null; ) {
            player.connection.handleAcceptTeleportPacket(
                    new ServerboundAcceptTeleportationPacket(((ClientboundPlayerPositionPacket) packet).id()));
        }
    }

    @Test
    void theMovementGateHoldsAPlayerAtAnUndeliveredCubeAndReleasesItWhenItArrives() {
        CubeSender sender = residentView();
        // CENTRE is resident but not yet delivered, so all 20 steps are held and the wedge line
        // names the streak and the missing cube.
        String held = log(() -> IntStream.range(0, 20).forEach(i -> assertFalse(step(0.1))));
        assertTrue(held.contains("MC3-READINESS-WEDGE player=Player streak=20 missingCube=" + CENTRE), held);
        // A budget of one sends the nearest cube, CENTRE, which lets the next step through; the
        // release line reports the 20 held ticks.
        sender.tick(1);
        String released = log(() -> assertTrue(step(0.1)));
        assertTrue(released.contains("MC3-GATE-RELEASE player=Player blockedTicks=20 "), released);
    }

    @Test
    void theWedgeLineComesAtBlockedTicks20And120And220() {
        // Over ticks 1..300 the wedge line is due at 20 and then every 100 ticks after that.
        assertEquals(List.of(20L, 120L, 220L),
                LongStream.rangeClosed(1, 300).filter(MovementGateWedgeLog::wedgeLogDue).boxed().toList());
    }

    @Test
    void aMoveIntoAnUnreadyCubeIsRejectedWithOneLinePerSecond() throws InterruptedException {
        residentView().tick(1);
        // A one-second pause, so the once-per-second rejection line is not held back by earlier
        // logging.
        Thread.sleep(1_000);
        long rejects = MovementGateWedgeLog.packetRejects();
        String rejected = log(() -> {
            // Each step of 40 from X 8.5 targets X 48.5, in cubes not yet delivered. Both steps
            // count as rejects, but only one line is printed within the second.
            assertFalse(step(40.0));
            assertFalse(step(40.0));
        });
        assertEquals(rejects + 2, MovementGateWedgeLog.packetRejects());
        assertEquals(1, rejected.split("MC3-GATE-PACKET", -1).length - 1, rejected);
        assertTrue(rejected.contains("target=(48.5,88.0,8.5) flying=false missingCube=CubePos[x=2, y=5, z=0] [absent"));
    }

    @Test
    void aLateTeleportAckIsNamedAndMovesAwaitingItAreIgnoredAndRolledIntoTheMinuteLine() {
        // The first flush clears counts left by earlier activity, so the second flush, with
        // nothing new, prints no minute line.
        MovementGateWedgeLog.flushMinute(true);
        assertFalse(log(() -> MovementGateWedgeLog.flushMinute(true)).contains("MC3-GATE-MINUTE"));
        player.connection.teleport(8.0, 88.0, 8.0, 0F, 0F);
        // This move arrives before the teleport is acknowledged, so it is ignored and X stays 8.0.
        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(9.0, 88.0, 8.0));
        assertEquals(8.0, player.getX());
        // Ten ticks pass before the ack, which is the latency the teleport line reports.
        IntStream.range(0, 10).forEach(i -> player.connection.tick());
        String acked = log(this::acknowledge);
        assertTrue(acked.contains("MC3-GATE-TELEPORT player=Player ackLatencyTicks=10 "), acked);
        // Disconnecting flushes the minute line, which counts the one move ignored while awaiting
        // the ack.
        String left = log(() -> player.connection.onDisconnect(new DisconnectionDetails("test")));
        assertTrue(left.contains("MC3-GATE-MINUTE heldTicks=0 streaks=0 longestStreak=0 packetRejects=0"
                + " ignoredWhileAwaiting=1 "), left);
    }

    private static CompactLightLayer layer(int rest, int first, int second) {
        // Every byte holds rest except bytes 0 and 1, which get their own values.
        byte[] bytes = new byte[2048];
        Arrays.fill(bytes, (byte) rest);
        bytes[0] = (byte) first;
        bytes[1] = (byte) second;
        return CompactLightLayer.from(new DataLayer(bytes));
    }
}
