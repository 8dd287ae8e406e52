/*
 * Tracks which list slots hold fillers added by pad, so set can tell a real replacement from
 * overwriting a filler. Only Voxy versions beginning with one of the two listed prefixes are
 * reported as applicable.
 */
package dev.mc3.compat.voxy;

import java.util.BitSet;
import java.util.List;

public final class VoxyBiomeGaps {

    private static final List<String> VERIFIED_PREFIXES = List.of("0.2.18", "0.2.19");

    private final BitSet gaps = new BitSet();

    public static boolean appliesTo(final String voxyVersion) {
        return voxyVersion != null
                && VERIFIED_PREFIXES.stream().anyMatch(voxyVersion::startsWith);
    }

    public <T> boolean pad(final List<T> list, final T filler) {
        this.gaps.set(list.size());
        return list.add(filler);
    }

    public <T> T set(final List<T> list, final int id, final T biome) {
        final T old = list.set(id, biome);
        // Overwriting a padded slot returns null instead of the filler and clears its mark, so a
        // later set at that index returns the old value.
        return this.gaps.get(id) ? this.clear(id) : old;
    }

    private <T> T clear(final int id) {
        this.gaps.clear(id);
        return null;
    }
}
