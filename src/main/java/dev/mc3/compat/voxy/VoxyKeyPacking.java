/*
 * Defines a node key layout with a 12-bit Y field, giving section Y from -2048 to 2047, and
 * patches Voxy's GLSL decoder to read the same layout. pack and the x, y and z readers convert
 * between coordinates and keys. patchShader rewrites a shader only when it contains the exact
 * expected old decoder and throws on any other getLoDPosition body. The active flag, switched
 * through setActive, selects the wider Y range in VoxySectionYBounds.
 */
package dev.mc3.compat.voxy;

import java.util.List;

public final class VoxyKeyPacking {

    private static final List<String> VERIFIED_PREFIXES = List.of("0.2.18", "0.2.19");

    public static final String STORAGE_DIR = "storage-mc3k12";

    public static final int MIN_SECTION_Y = -2048;
    public static final int MAX_SECTION_Y = 2047;

    private static final String OLD_DECODER = """
            ivec3 getLoDPosition(uvec2 packedPos) {
                int y = ((int(packedPos.x)<<4)>>24);
                int x = (int(packedPos.y)<<4)>>8;
                int z = int((packedPos.x&((1u<<20)-1))<<4);
                z |= int(packedPos.y>>28);
                z <<= 8;
                z >>= 8;
                return ivec3(x,y,z);
            }""";

    /**
     * Read with packedPos.x holding key bits 32 to 63 and packedPos.y bits 0 to 31, this matches
     * pack: y is high-word bits 16 to 27, x is low-word bits 4 to 25, and z joins 16 high-word
     * bits with the top 6 low-word bits, each sign-extended.
     */
    private static final String NEW_DECODER = """
            ivec3 getLoDPosition(uvec2 packedPos) {
                int y = (int(packedPos.x) << 4) >> 20;
                int x = (int(packedPos.y) << 6) >> 10;
                int z = int(((packedPos.x & 0xFFFFu) << 6) | (packedPos.y >> 26)) << 10 >> 10;
                return ivec3(x, y, z);
            }""";

    private static volatile boolean active;

    private VoxyKeyPacking() {}

    public static boolean appliesTo(final String voxyVersion) {
        return voxyVersion != null && VERIFIED_PREFIXES.stream().anyMatch(voxyVersion::startsWith);
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(final boolean value) {
        active = value;
    }

    /**
     * From the top: lvl from bit 60 up, y in 12 bits at 48, z in 22 bits at 26, x in 22 bits at 4,
     * and bits 0 to 3 zero; masking keeps only the low bits of negative values.
     */
    public static long pack(final int lvl, final int x, final int y, final int z) {
        return ((long) lvl << 60)
                | ((long) (y & 0xFFF) << 48)
                | ((long) (z & 0x3FFFFF) << 26)
                | ((long) (x & 0x3FFFFF) << 4);
    }

    public static int x(final long id) {
        // Shifting left and then arithmetic right sign-extends each field: pack(4, -1, 5, 3) gives
        // x(id) = -1, y(id) = 5 and z(id) = 3.
        return (int) (id << 38 >> 42);
    }

    public static int y(final long id) {
        return (int) (id << 4 >> 52);
    }

    public static int z(final long id) {
        return (int) (id << 16 >> 42);
    }

    public static String patchShader(final String source) {
        // Only the normalised text is searched, so a CRLF source still matches; an unpatched
        // source is returned with its original line endings.
        final String normalised = source.replace("\r\n", "\n");
        if (normalised.contains(OLD_DECODER)) {
            return normalised.replace(OLD_DECODER, NEW_DECODER);
        }
        if (normalised.contains("getLoDPosition(uvec2")) {
            throw new IllegalStateException("MC3: unrecognised Voxy getLoDPosition shader body");
        }
        return source;
    }

    public static String expectedOldDecoder() {
        return OLD_DECODER;
    }
}
