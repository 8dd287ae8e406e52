package dev.mc3.worldgen;

import dev.mc3.worldgen.structure.CubicStructureStart;
import dev.mc3.worldgen.structure.CubicStructureStartProvider;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.jspecify.annotations.Nullable;

/**
 * A {@link StructureManager} that answers structure start queries for a single target column from a
 * {@link CubicStructureStartProvider}, limited to a cube Y window.
 *
 * <p>Only {@link StructureManager#startsForStructure(SectionPos, Structure)} and the chunk-position
 * variant are answered from the provider; queries for any other column return no starts.
 */
public final class CubeStructureManager extends StructureManager {
  private final CubicStructureStartProvider provider;
  private final ChunkPos targetColumn;
  private final int windowMinCubeY;
  private final int windowMaxCubeY;
  private final List<ChunkPos> writtenColumns;

  /**
   * Construction arguments retained so {@link #forWrittenColumns} can build a widened sibling
   * adapter on demand.
   */
  private final LevelAccessor baseLevel;

  private final WorldOptions baseWorldOptions;
  private final @Nullable StructureCheck baseStructureCheck;

  /** Intersecting starts, resolved once on first use. */
  private @Nullable List<CubicStructureStart<CubicStructureStartProvider.StructureSnapshot>> resolvedStarts;

  public CubeStructureManager(
      final LevelAccessor level,
      final WorldOptions worldOptions,
      final @Nullable StructureCheck structureCheck,
      final CubicStructureStartProvider provider,
      final ChunkPos targetColumn,
      final int windowMinCubeY,
      final int windowMaxCubeY) {
    super(level, worldOptions, structureCheck);
    this.provider = Objects.requireNonNull(provider, "provider");
    this.targetColumn = Objects.requireNonNull(targetColumn, "targetColumn");
    this.windowMinCubeY = windowMinCubeY;
    this.windowMaxCubeY = windowMaxCubeY;
    // A manager built directly covers only its target column, so starts() takes the single-column
    // query.
    this.writtenColumns = List.of(targetColumn);
    this.baseLevel = level;
    this.baseWorldOptions = worldOptions;
    this.baseStructureCheck = structureCheck;
  }

  /**
   * Private copy-style constructor used by {@link #forWrittenColumns} to produce a sibling
   * adapter with a wider column footprint while sharing the provider and Y window of the parent.
   */
  private CubeStructureManager(
      final CubeStructureManager base, final List<ChunkPos> writtenColumns) {
    super(base.baseLevel, base.baseWorldOptions, base.baseStructureCheck);
    this.baseLevel = base.baseLevel;
    this.baseWorldOptions = base.baseWorldOptions;
    this.baseStructureCheck = base.baseStructureCheck;
    this.provider = base.provider;
    this.targetColumn = base.targetColumn;
    this.windowMinCubeY = base.windowMinCubeY;
    this.windowMaxCubeY = base.windowMaxCubeY;
    // Defensive copy -- caller-owned view.
    this.writtenColumns = List.copyOf(writtenColumns);
  }

  /** Lazy resolution that caches the result on first call. */
  private List<CubicStructureStart<CubicStructureStartProvider.StructureSnapshot>> starts() {
    List<CubicStructureStart<CubicStructureStartProvider.StructureSnapshot>> resolved = this.resolvedStarts;
    if (resolved == null) {
      // Size one means only the target column. Otherwise the bounding box is queried: columns
      // (0,0) and (2,-1) give corners (0,-1) and (2,0).
      if (this.writtenColumns.size() == 1) {
        resolved =
            this.provider.startsIntersecting(
                this.targetColumn, this.windowMinCubeY, this.windowMaxCubeY);
      } else {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (final ChunkPos column : this.writtenColumns) {
          minX = Math.min(minX, column.x());
          minZ = Math.min(minZ, column.z());
          maxX = Math.max(maxX, column.x());
          maxZ = Math.max(maxZ, column.z());
        }
        resolved =
            this.provider.startsIntersectingColumns(
                new ChunkPos(minX, minZ),
                new ChunkPos(maxX, maxZ),
                this.windowMinCubeY,
                this.windowMaxCubeY);
      }
      // Resolved once per instance; a sibling from forWrittenColumns starts with its own empty
      // cache.
      this.resolvedStarts = resolved;
    }
    return resolved;
  }

  /**
   * Produces a sibling adapter whose starts are resolved over the bounding box of the target column
   * and the given columns.
   */
  public CubeStructureManager forWrittenColumns(final List<ChunkPos> extraColumns) {
    Objects.requireNonNull(extraColumns, "columns");
    // The target column stays first and duplicates drop out, so if nothing new is added the
    // sibling still uses the single-column query.
    final LinkedHashSet<ChunkPos> merged = new LinkedHashSet<>();
    merged.add(this.targetColumn);
    merged.addAll(extraColumns);
    return new CubeStructureManager(this, List.copyOf(merged));
  }

  @Override
  public List<StructureStart> startsForStructure(final SectionPos section, final Structure structure) {
    // Only X and Z are checked, so any section Y in the target column gets every start in the
    // window.
    if (section.x() != this.targetColumn.x() || section.z() != this.targetColumn.z()) {
      return List.of();
    }
    return this.matching(start -> start.getStructure() == structure);
  }

  /** Per-chunk-column variant; answers only for the target column. */
  public List<StructureStart> startsForStructure(
      final ChunkPos chunkPos, final Predicate<Structure> predicate) {
    // Widening through forWrittenColumns changes which starts are resolved, not which column is
    // answered.
    if (!chunkPos.equals(this.targetColumn)) {
      return List.of();
    }
    return this.matching(start -> predicate.test(start.getStructure()));
  }

  private List<StructureStart> matching(final Predicate<StructureStart> matcher) {
    // Every call passes matches through provider.freshCopy, so the cached starts themselves are
    // never returned.
    return this.starts().stream()
        .filter(start -> matcher.test(start.payload().start()))
        .map(this.provider::freshCopy)
        .toList();
  }
}
