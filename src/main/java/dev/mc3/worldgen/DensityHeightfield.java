package dev.mc3.worldgen;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * Samples a final density function point by point, without a {@code NoiseChunk}.
 *
 * <p>Every marker of type "interpolated" in the tree is replaced by {@link CellInterpolated}, which
 * trilinearly interpolates the wrapped function between cached cell corners.
 */
public final class DensityHeightfield {
  private final DensityFunction density;
  private final int cellWidth;
  private final int cellHeight;
  private final int minY;

  public DensityHeightfield(
      final DensityFunction finalDensity, final int noiseMinY, final int cellWidth, final int cellHeight) {
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.minY = noiseMinY;
    // Only markers whose type serialises as "interpolated" are swapped. Each gets its own corner
    // cache, and every other function is kept as is.
    this.density = finalDensity.mapAll(
        new DensityFunction.Visitor() {
          @Override
          public DensityFunction apply(final DensityFunction function) {
            if (function instanceof DensityFunctions.MarkerOrMarked marker
                && "interpolated".equals(marker.type().getSerializedName())) {
              return new CellInterpolated(marker.wrapped());
            }
            return function;
          }
        });
  }

  public double density(final int x, final int y, final int z) {
    return this.density.compute(new DensityFunction.SinglePointContext(x, y, z));
  }

  /** Same as the stepped variant with a step of one block. */
  public int solidTopExclusive(final int x, final int z, final int startY, final int solidMinY) {
    return solidTopExclusive(x, z, startY, solidMinY, 1);
  }

  /**
   * Scans down from {@code startY} to {@code solidMinY} in steps of {@code scanStep}, with probe
   * heights aligned to {@code minY}. At the first solid probe, returns one above the highest solid
   * block within that step; returns {@link Integer#MIN_VALUE} if no probe is solid.
   */
  public int solidTopExclusive(
      final int x, final int z, final int startY, final int solidMinY, final int scanStep) {
    // A step below one is treated as one.
    final int step = Math.max(1, scanStep);
    // Probes sit on a grid anchored at minY: with minY -64, step 4 and startY 70, the first probe
    // is 68.
    int probeY = this.minY + Math.floorDiv(startY - this.minY, step) * step;
    while (probeY >= solidMinY) {
      if (density(x, probeY, z) > 0.0D) {
        // Within the span above a solid probe the scan runs top-down, so the highest solid block
        // in that span sets the result.
        for (int y = probeY + step - 1; y > probeY; y--) {
          if (density(x, y, z) > 0.0D) {
            return y + 1;
          }
        }
        return probeY + 1;
      }
      probeY -= step;
    }
    // MIN_VALUE means no probe at or above solidMinY was solid.
    return Integer.MIN_VALUE;
  }

  private static final int CACHE_LIMIT = 200_000;

  /**
   * Trilinear cell sampler standing in for an "interpolated" marker. Corner values are cached in a
   * {@link Long2DoubleOpenHashMap}, which is cleared once it grows past {@link #CACHE_LIMIT}.
   */
  private final class CellInterpolated implements DensityFunction.SimpleFunction {
    private final DensityFunction inner;
    private final Long2DoubleOpenHashMap corners;

    CellInterpolated(final DensityFunction inner) {
      this.inner = inner;
      this.corners = new Long2DoubleOpenHashMap();
      // NaN marks a miss, so a corner whose real value is NaN is recomputed on every lookup.
      this.corners.defaultReturnValue(Double.NaN);
    }

    /**
     * The key puts x in the top 26 bits, z in the next 26, and y shifted by 32768 in the low 12.
     */
    private double corner(final int x, final int y, final int z) {
      // Bit-packed (x, y, z); each coordinate is masked to its width so sign does not clobber a
      // neighbour's bits.
      final long key =
          ((long) (x & 0x3FF_FFFF) << 38) ^ ((long) (z & 0x3FF_FFFF) << 12) ^ ((long) (y + 32768) & 0xFFF);
      final double cached = this.corners.get(key);
      if (!Double.isNaN(cached)) {
        return cached;
      }
      // The map is emptied before the insert once it holds more than CACHE_LIMIT entries, so it
      // never grows far past the limit.
      if (this.corners.size() > CACHE_LIMIT) {
        this.corners.clear();
      }
      final double value = this.inner.compute(new DensityFunction.SinglePointContext(x, y, z));
      this.corners.put(key, value);
      return value;
    }

    @Override
    public double compute(final DensityFunction.FunctionContext context) {
      final DensityHeightfield outer = DensityHeightfield.this;
      final int x = context.blockX();
      final int y = context.blockY();
      final int z = context.blockZ();
      // floorDiv puts negative coordinates in the cell below: x -1 with width 4 gives x0 -4 and fx
      // 0.75.
      final int x0 = Math.floorDiv(x, outer.cellWidth) * outer.cellWidth;
      final int z0 = Math.floorDiv(z, outer.cellWidth) * outer.cellWidth;
      // The Y grid is anchored at minY while X and Z are anchored at zero: with minY -64, height 8
      // and y -60, y0 is -64 and fy is 0.5.
      final int y0 = outer.minY + Math.floorDiv(y - outer.minY, outer.cellHeight) * outer.cellHeight;
      final double fx = (double) (x - x0) / outer.cellWidth;
      final double fy = (double) (y - y0) / outer.cellHeight;
      final double fz = (double) (z - z0) / outer.cellWidth;
      final int w = outer.cellWidth;
      final int h = outer.cellHeight;
      final double c000 = corner(x0, y0, z0);
      final double c100 = corner(x0 + w, y0, z0);
      final double c010 = corner(x0, y0 + h, z0);
      final double c110 = corner(x0 + w, y0 + h, z0);
      final double c001 = corner(x0, y0, z0 + w);
      final double c101 = corner(x0 + w, y0, z0 + w);
      final double c011 = corner(x0, y0 + h, z0 + w);
      final double c111 = corner(x0 + w, y0 + h, z0 + w);
      return Mth.lerp3(fx, fy, fz, c000, c100, c010, c110, c001, c101, c011, c111);
    }

    @Override
    public double minValue() {
      return this.inner.minValue();
    }

    @Override
    public double maxValue() {
      return this.inner.maxValue();
    }

    @Override
    public DensityFunction mapChildren(final DensityFunction.Visitor visitor) {
      // Both throw, so this wrapper can only be sampled, never re-mapped or serialised.
      throw new UnsupportedOperationException("sampling-only function");
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
      throw new UnsupportedOperationException("sampling-only function");
    }
  }
}
