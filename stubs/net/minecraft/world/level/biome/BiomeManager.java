// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager (only the members MC³ calls).
package net.minecraft.world.level.biome;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Biome lookup with zoom; only the seed obfuscation is used. */
public class BiomeManager {
    /** The biome zoom seed: the first 8 bytes (little-endian) of SHA-256 over the seed's 8 little-endian bytes. */
    public static long obfuscateSeed(long seed) {
        try {
            byte[] input = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(seed).array();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input);
            return ByteBuffer.wrap(hash, 0, Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
