/*
 * Feeds packets to ClientPacketLane.schedule as the scheduling mixin would. Each frame polls the
 * Minecraft task queue inside drainBegin and drainEnd, calling afterTask after each task. One test
 * checks that a frame after five seconds prints a backlog report with per-payload counts to
 * standard error. The other checks the order in which queued tasks run around position and respawn
 * packets.
 */
package dev.mc3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeResyncRequestPayload;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

import org.junit.jupiter.api.Test;

/** The packet backlog as the scheduling and main-thread drain mixins drive it through ClientPacketLane. */
class ClientPacketBacklogTest {
    /**
     * Packets with no fields, named like the position and respawn packets, whose kinds decide the
     * ordering in the second test.
     */
    private record ClientboundPlayerPositionPacket() implements Packet<Object> {
    }

    private record ClientboundRespawnPacket() implements Packet<Object> {
    }

    private final Minecraft mc = Minecraft.getInstance();
    private final List<String> ran = new ArrayList<>();

    /**
     * Each task only records its name, so ran shows the order in which the lane released the
     * tasks.
     */
    private void receive(Packet<?> packet, String name) {
        ClientPacketLane.schedule(mc, () -> ran.add(name), packet);
    }

    /** One frame: runAllTasks with the drain mixin's hooks around it and after each task. */
    private void frame() {
        ClientPacketLane.drainBegin(mc);
        while (mc.pollTask()) {
            ClientPacketLane.afterTask(mc);
        }
        ClientPacketLane.drainEnd(mc);
    }

    @Test
    void aBacklogReportFollowsFiveSecondsOfFrames() throws Exception {
        // An empty frame before the packet arrives, so the five-second wait falls between two
        // frames.
        frame();
        receive(new ClientboundCustomPayloadPacket(new CubeBlockUpdatesPayload(CubePos.of(0, 0, 0),
                List.of(new CubeBlockUpdatesPayload.BlockUpdate((short) 0, 0)))), "update");
        Thread.sleep(5_000);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The report is written to System.err, so the stream is captured for this one frame and
        // restored in finally even if the frame throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            frame();
        } finally {
            System.setErr(err);
        }

        String report = log.toString(StandardCharsets.UTF_8);
        assertEquals(List.of("update"), ran);
        assertTrue(report.contains("MC3-BACKLOG windowMs=") && report.contains(" cube_block_updates_v1=n1/avgUs"), report);
    }

    @Test
    void aPositionPacketOvertakesOnlyWhileNoLevelChangeOrPlayerStateIsQueued() {
        // With only an update queued, the position packet runs first. Once a respawn is queued,
        // both later position packets wait behind it in arrival order. The backlog is empty after
        // the frame.
        receive(new ClientboundCustomPayloadPacket(new CubeResyncRequestPayload(List.of())), "update");
        receive(new ClientboundPlayerPositionPacket(), "position");
        frame();
        assertEquals(List.of("position", "update"), ran);

        ran.clear();
        receive(new ClientboundRespawnPacket(), "respawn");
        receive(new ClientboundPlayerPositionPacket(), "after respawn");
        receive(new ClientboundPlayerPositionPacket(), "after position");
        frame();
        assertEquals(List.of("respawn", "after respawn", "after position"), ran);
        assertEquals(0, ClientPacketBacklog.length());
    }
}
