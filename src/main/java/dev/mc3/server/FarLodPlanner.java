package dev.mc3.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalInt;

/**
 * Pure planning math of the far-LOD summary plane: ring order, content-derived cube bands and
 * band merging. Kept free of Minecraft/Netty types so it is unit-testable.
 *
 * <p>Threading: stateless static helpers.
 */
final class FarLodPlanner {

    /** Hard ceiling on the configurable radius: 256 chunks / 4096 blocks. */
    static final int MAX_RADIUS = 256;
    /** Default radius when no explicit config and no WorldGenV2 generation radius is known. */
    static final int DEFAULT_RADIUS = 128;
    /** Default forward bias for column ordering. */
    static final double DEFAULT_FORWARD_BIAS = 0.4D;
    /** Ceiling on the height of a column's surface band, in cubes. */
    static final int MAX_SURFACE_BAND_CUBES = 16;

    private FarLodPlanner() {
    }

    /** A contiguous inclusive cube-Y range; {@code minY > maxY} means empty. */
    record CubeRange(int minY, int maxY) {
        /**
         * Any range with minY greater than maxY is empty; (1, 0) is just the shared instance
         * returned by the helpers.
         */
        static final CubeRange EMPTY = new CubeRange(1, 0);

        boolean isEmpty() {
            return minY > maxY;
        }

        int size() {
            return isEmpty() ? 0 : (maxY - minY + 1);
        }

        /**
         * An empty side contributes nothing, so the other side is returned unchanged; otherwise
         * the result also spans any gap between the two ranges.
         */
        CubeRange hull(CubeRange other) {
            if (isEmpty()) {
                return other;
            }
            if (other.isEmpty()) {
                return this;
            }
            return new CubeRange(Math.min(minY, other.minY), Math.max(maxY, other.maxY));
        }
    }

    /** Packs a column as {@code (chunkZ << 32) | (chunkX & 0xffffffff)} (the chunk-pos long form). */
    static long pack(int x, int z) {
        // The mask keeps x's low 32 bits without sign extension, so a negative x cannot overwrite
        // z in the high half; pack(-1, 2) is 0x00000002_FFFFFFFF.
        return ((long) z << 32) | (x & 0xFFFFFFFFL);
    }

    static int unpackX(long packed) {
        return (int) packed;
    }

    static int unpackZ(long packed) {
        // The arithmetic shift restores a negative z, and the int cast in unpackX drops z, so both
        // unpacks round-trip any int pair.
        return (int) (packed >> 32);
    }

    /**
     * Resolves the effective far-LOD radius: explicit configuration wins, then a positive
     * WorldGenV2 {@code generationRadius}, then a static default.
     * Always clamped to {@code [1, 256]}.
     */
    static int effectiveRadius(int configured, OptionalInt worldGenV2Radius) {
        int chosen;
        if (configured > 0) {
            chosen = configured;
        } else if (worldGenV2Radius.isPresent() && worldGenV2Radius.getAsInt() > 0) {
            chosen = worldGenV2Radius.getAsInt();
        } else {
            chosen = DEFAULT_RADIUS;
        }
        // An oversized config or WorldGenV2 value is cut to 256 here rather than rejected.
        return Math.clamp(chosen, 1, MAX_RADIUS);
    }

    /**
     * Extracts {@code generationRadius} from a WorldGenV2 JSON document,
     * defensively: any read hazard or shape surprise returns empty rather than faking 0.
     */
    static OptionalInt parseWorldGenV2Radius(String json) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                return OptionalInt.empty();
            }
            JsonElement value = root.getAsJsonObject().get("generationRadius");
            // A string such as "128" is rejected rather than coerced, so only a JSON number
            // counts.
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                return OptionalInt.empty();
            }
            // getAsInt can throw on a value like 1.5, which the catch below turns into empty.
            int radius = value.getAsInt();
            return radius > 0 ? OptionalInt.of(radius) : OptionalInt.empty();
        } catch (RuntimeException exception) {
            return OptionalInt.empty();
        }
    }

    /**
     * LOD-priority order: every column whose chunk position lies within the circular
     * {@code radius} of the viewer, nearest first; the forward bias lowers the cost (raises the
     * priority) of columns in the movement direction.
     *
     * @param directionX unnormalized movement direction; a magnitude below {@code 1e-6} means "no bias"
     * @param forwardBias clamped to {@code [0, 0.9]}; costs columns by {@code distance * (1 - bias * alignment)}
     * @return packed columns, highest LOD priority first (ascending cost, cell-index tiebreak)
     */
    static long[] orderedColumns(int centreX, int centreZ, int radius, double directionX, double directionZ,
            double forwardBias) {
        // The bound keeps side * side (at most 513 * 513) and the 32-bit cell index small enough
        // for the key packing below.
        if (radius < 0 || radius > MAX_RADIUS) {
            throw new IllegalArgumentException("radius out of range: " + radius);
        }
        double length = Math.sqrt(directionX * directionX + directionZ * directionZ);
        // A near-zero direction gives a zero vector, making cos 0 and every cost plain distance.
        double ux = length < 1.0E-6D ? 0.0D : directionX / length;
        double uz = length < 1.0E-6D ? 0.0D : directionZ / length;
        double bias = Math.clamp(forwardBias, 0.0D, 0.9D);

        // Cost key: fixed-point cost in the high bits, (dx+radius, dz+radius) cell index in the low
        // bits — one primitive-array sort, no boxing, exact integer tie-break.
        int side = radius * 2 + 1;
        long radiusSquared = (long) radius * radius;
        long[] keys = new long[side * side];
        int count = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                long d2 = (long) dx * dx + (long) dz * dz;
                if (d2 > radiusSquared) {
                    continue;
                }
                double distance = Math.sqrt(d2);
                // The centre column has no direction, so it is given no alignment and costs 0,
                // sorting first.
                double cos = distance == 0.0D ? 0.0D : (dx * ux + dz * uz) / distance; // [-1, 1]
                double score = distance * (1.0D - bias * cos); // >= 0.1 * distance when bias <= 0.9
                // Scaling by 256 keeps about 1/256 of a chunk of cost resolution; the maximum (1.9
                // * 256 * 256, about 124,500) fits easily above bit 32, and the score is never
                // negative since bias * cos is at most 0.9.
                long fixed = (long) (score * 256.0D);
                // The cell index is non-negative and below 2^32, so it never spills into the cost
                // bits; equal costs sort by dx first, then dz.
                keys[count++] = (fixed << 32) | (long) (dx + radius) * side + (dz + radius);
            }
        }
        // Only count of the side * side slots were filled; columns outside the circle were
        // skipped.
        long[] head = Arrays.copyOf(keys, count);
        Arrays.sort(head);

        long[] ordered = new long[count];
        for (int i = 0; i < count; i++) {
            // The low 32 bits hold (dx + radius) * side + (dz + radius); with radius 2 and side 5,
            // index 13 decodes to dx 0, dz 1.
            int index = (int) (head[i] & 0xFFFFFFFFL);
            int dx = index / side - radius;
            int dz = index % side - radius;
            ordered[i] = pack(centreX + dx, centreZ + dz);
        }
        return ordered;
    }

    /** Block-Y to cube-Y (floor division by the 16-block cube size). */
    static int cubeOf(int blockY) {
        // Floor division keeps negatives in the right cube: Y -1 is cube -1, not cube 0.
        return Math.floorDiv(blockY, 16);
    }

    /**
     * Content-derived surface band, bounded by heightmap and floor data rather than player height.
     *
     * <p>Top: the cube holding the surface, plus {@code marginAboveCubes}.
     * Bottom: the lesser of the column's own floor and the lowest neighbour floor (each no lower
     * than {@code emptyTop}), extended down by {@code depthCubes - 1}; the band is capped at
     * {@link #MAX_SURFACE_BAND_CUBES} cubes.
     *
     * @param surfaceTop heightmap first-empty Y
     * @param floorTop first-empty Y of the column's floor
     * @param lowestNeighbourFloorTop floor top of the lowest known neighbour
     * @param emptyTop lowest Y the band may reach; a surface at or below it yields an empty band
     */
    static CubeRange surfaceBand(int surfaceTop, int floorTop, int lowestNeighbourFloorTop, int emptyTop,
            int depthCubes, int marginAboveCubes, int minCubeY, int maxCubeY) {
        if (surfaceTop <= emptyTop) {
            return CubeRange.EMPTY; // no surface above the floor clamp to summarize
        }
        // surfaceTop is the first empty Y, so the surface block itself is at surfaceTop - 1; a
        // negative margin counts as 0.
        int top = cubeOf(surfaceTop - 1) + Math.max(marginAboveCubes, 0);
        // Each floor is raised to emptyTop before the minimum is taken, so one very deep neighbour
        // cannot pull the band below the clamp.
        int lowestFloor = Math.min(
                Math.max(floorTop, emptyTop),
                Math.max(lowestNeighbourFloorTop, emptyTop));
        // depthCubes below 1 extends nothing; with floor top 64 and depth 3 the bottom is cube 3 -
        // 2 = 1.
        int bottom = cubeOf(Math.max(lowestFloor - 1, emptyTop)) - Math.max(depthCubes - 1, 0);
        // Caps the band to MAX_SURFACE_BAND_CUBES cubes below its top.
        bottom = Math.max(bottom, top - MAX_SURFACE_BAND_CUBES + 1);
        return clamp(bottom, top, minCubeY, maxCubeY);
    }

    /**
     * Sky band: from the cube below {@code probeTop} (no higher than {@code layerMaxY}) down by
     * {@code nativeBlocks / 16} cubes (at least one), never below the layer's bottom cube.
     *
     * @param probeTop upper boundary of the band; ≤ layerMinY means no sky band
     * @param layerMinY bottom of the layer
     * @param nativeBlocks the band's height in blocks
     */
    static CubeRange skyBand(int probeTop, int layerMinY, int layerMaxY, int nativeBlocks, int minCubeY, int maxCubeY) {
        if (probeTop <= layerMinY) {
            return CubeRange.EMPTY;
        }
        // probeTop is exclusive, so the band starts at the cube holding probeTop - 1.
        int top = cubeOf(Math.min(probeTop - 1, layerMaxY));
        // Below 16 blocks still yields one cube; 40 blocks gives two cubes, since the division
        // truncates.
        int bottom = Math.max(cubeOf(layerMinY), top - Math.max(nativeBlocks / 16, 1) + 1);
        return clamp(bottom, top, minCubeY, maxCubeY);
    }

    /**
     * Converts a layer's block-Y intervals to cube ranges and coalesces them into a sorted,
     * disjoint mask.
     */
    static CubeRange[] contentMask(int[] layerMinY, int[] layerMaxY) {
        List<CubeRange> sorted = new ArrayList<>();
        for (int i = 0; i < layerMinY.length; i++) {
            // Inputs are paired by index; layerMaxY must be at least as long as layerMinY.
            sorted.add(new CubeRange(cubeOf(layerMinY[i]), cubeOf(layerMaxY[i])));
        }
        // Sorting by minY is enough for a single merge pass, because each range only needs
        // comparing with the last merged one.
        sorted.sort(Comparator.comparingInt(CubeRange::minY));
        List<CubeRange> merged = new ArrayList<>();
        for (CubeRange range : sorted) {
            CubeRange last = merged.isEmpty() ? null : merged.getLast();
            // Overlapping or adjacent ranges merge into one.
            if (last != null && range.minY() <= last.maxY() + 1) {
                merged.set(merged.size() - 1, last.hull(range));
            } else {
                merged.add(range);
            }
        }
        return merged.toArray(CubeRange[]::new);
    }

    /**
     * {@code true} when any span of the mask intersects
     * [{@code minCubeY} .. {@code maxCubeY}].
     */
    static boolean maskIntersects(CubeRange[] mask, int minCubeY, int maxCubeY) {
        for (CubeRange range : mask) {
            // Both bounds are inclusive, so a span that only touches an end still counts.
            if (range.minY() <= maxCubeY && range.maxY() >= minCubeY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ceiling band: from the cube of {@code bottomProbe} (no lower than the layer) up by
     * {@code depthCubes} cubes (at least one), never above the layer's top cube.
     *
     * @param bottomProbe bottom Y of the band; > layerMaxY means no ceiling band
     */
    static CubeRange ceilingBand(int bottomProbe, int layerMinY, int layerMaxY, int depthCubes, int minCubeY, int maxCubeY) {
        if (bottomProbe > layerMaxY) {
            return CubeRange.EMPTY;
        }
        // Unlike skyBand, the probe is inclusive: a bottomProbe equal to layerMaxY still gives one
        // cube.
        int bottom = cubeOf(Math.max(bottomProbe, layerMinY));
        int top = Math.min(bottom + Math.max(depthCubes, 1) - 1, cubeOf(layerMaxY));
        return clamp(bottom, top, minCubeY, maxCubeY);
    }

    /** Adds cube spans from wonder hooks to the band list (clamped to the build range, empty ones skipped). */
    static void addExtraCubes(List<CubeRange> ranges, int[][] extra, int minCubeY, int maxCubeY) {
        for (int[] pair : extra) {
            // pair[0] is the minimum and pair[1] the maximum; an inverted or out-of-range pair
            // clamps to empty and is dropped.
            CubeRange range = clamp(pair[0], pair[1], minCubeY, maxCubeY);
            if (!range.isEmpty()) {
                ranges.add(range);
            }
        }
    }

    /** Vertical gap in cube units between the viewer and a cube span (0 = overlapping). */
    static int verticalGap(int viewerCubeY, int minCubeY, int maxCubeY) {
        // Both ends are inclusive, so a viewer inside the span gets 0 and one just above maxCubeY
        // gets 1.
        return viewerCubeY < minCubeY ? (minCubeY - viewerCubeY) : Math.max(viewerCubeY - maxCubeY, 0);
    }

    /** Squared 3D distance over chunk X/Z and cube Y offsets. */
    static long distanceSquared3d(long dxChunks, long dzChunks, long dyCubes) {
        // Each axis is squared in long, but very large offsets can still overflow.
        return dxChunks * dxChunks + dzChunks * dzChunks + dyCubes * dyCubes;
    }

    /**
     * Centre-outward cube-Y order.
     *
     * @return the cube-Y values nearest the centre first, ties broken by ascending Y
     */
    static int[] nearestFirst(int[] cubeYs, int centreCubeY) {
        // Each Y is widened to long before subtracting, so the distance cannot overflow; with
        // centre 0, input {2, -1, 1} becomes {-1, 1, 2}.
        return Arrays.stream(cubeYs)
                .boxed()
                .sorted(Comparator
                        .comparingLong((Integer y) -> Math.abs((long) y - centreCubeY))
                        .thenComparingInt(y -> y))
                .mapToInt(Integer::intValue)
                .toArray();
    }

    private static CubeRange clamp(int bottom, int top, int minCubeY, int maxCubeY) {
        int clampedBottom = Math.max(bottom, minCubeY);
        int clampedTop = Math.min(top, maxCubeY);
        // When the build range leaves nothing, this gives EMPTY rather than an inverted range.
        return clampedBottom > clampedTop ? CubeRange.EMPTY : new CubeRange(clampedBottom, clampedTop);
    }

    /**
     * True when the cube lies within the near-view box around the centre: horizontal radius on
     * X and Z, vertical radius on Y.
     */
    static boolean insideNearView(int cubeX, int cubeY, int cubeZ, int centreX, int centreY, int centreZ,
            int horizontalRadius, int verticalRadius) {
        // The long widening keeps a large offset from wrapping around before abs.
        return Math.abs((long) cubeX - centreX) <= horizontalRadius
                && Math.abs((long) cubeZ - centreZ) <= horizontalRadius
                && Math.abs((long) cubeY - centreY) <= verticalRadius;
    }
}
