/*
 * Sends a cube through Mc3Networking to a player on an in-memory connection. It checks that a
 * client that registered only the legacy cube receiver gets the cube on the legacy channel,
 * decoded back to the same position and section bytes. Payloads wait in the connection until
 * deliverToClient, so the test checks that nothing arrives before that call and exactly one
 * payload after it.
 */
package dev.mc3.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.VoxyIngestPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.MemoryConnection;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Payloads sent by the server arrive decoded on the channels the client receives. */
class Mc3NetworkingTest {
    @Test
    void aCubeFallsBackToTheLegacyChannelAndArrivesDecoded() {
        Mc3Networking.init();
        ServerPlayer player = new ServerPlayer(null, new GameProfile(UUID.randomUUID(), "Tester"));
        MemoryConnection connection = MemoryConnection.open(player);
        List<CubeWithLightPayload> received = new ArrayList<>();
        // Only the legacy receiver is registered, so the V2 payload sent below has to arrive as a
        // CubeWithLightPayload.
        ClientPlayNetworking.registerGlobalReceiver(CubeWithLightPayload.TYPE, (payload, context) -> received.add(payload));
        try {
            assertFalse(Mc3Networking.supportsVoxyIngest(player), "the client registered no Voxy receiver");

            Mc3Networking.sendCube(player, new CubeWithLightV2Payload(CubePos.of(1, 2, 3), new byte[] {4, 5}, List.of(),
                    CompactLightLayer.absent(), CompactLightLayer.from(null)));
            assertTrue(received.isEmpty(), "payloads arrive when the client side delivers");
            // deliverToClient returns how many payloads it handed over.
            assertEquals(1, connection.deliverToClient());

            assertEquals(CubePos.of(1, 2, 3), received.getFirst().cubePos());
            assertArrayEquals(new byte[] {4, 5}, received.getFirst().sectionData());
            // The summary gives direction, channel, payload count and encoded size for each
            // channel used.
            assertEquals(List.of("S2C mc3:cube_with_light_v3_legacy_light: 1 payloads, 18 bytes"), connection.summary());
        } finally {
            // Unregistering and closing stop this receiver and connection from reaching other
            // tests.
            ClientPlayNetworking.unregisterGlobalReceiver(CubeWithLightPayload.TYPE.id());
            connection.close();
        }
    }
}
