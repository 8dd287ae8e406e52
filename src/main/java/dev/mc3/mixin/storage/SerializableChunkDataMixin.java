/*
 * Carries a stub plan through the host's chunk-data copy, write and read. Copying opens a plan in
 * StubCoveredColumns at its start and closes it at its end. The finished copy then carries a
 * StubSave with the covered section Ys, a snapshot stamp and the pending cube saves. Writing that
 * copy runs its checks before the covered sections are swapped for stubs, then marks the tag.
 * Parsing a marked tag flags its all-air sections as placeholders. A copy without a finished plan
 * has no StubSave and is written as the host would write it.
 */
package dev.mc3.mixin.storage;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.mc3.server.LevelCubeRepository;
import dev.mc3.server.StubCoveredColumns;
import dev.mc3.server.StubSaveBarrierAccess;
import dev.mc3.server.WindowedColumnSections;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Writes the sections of a tall cubic column whose content its cubes hold as stubs, through
 * {@link StubCoveredColumns}: the copy plans the column and starts the saves of its dirty content
 * cubes, the write refuses what is not durable, resolvable or newest, then stubs the covered sections
 * and marks the entry; a marked entry read back holds placeholders.
 */
@Mixin(SerializableChunkData.class)
public abstract class SerializableChunkDataMixin implements StubSaveBarrierAccess {
    @Shadow @Final private PalettedContainerFactory containerFactory;
    @Shadow @Final private ChunkPos chunkPos;
    @Shadow @Final private List<SerializableChunkData.SectionData> sectionData;

    /**
     * Set only on a freshly built copy by copyOf's RETURN hook; read by both write hooks and by
     * the column save's barrier lookup.
     */
    @Unique
    private @Nullable StubSave mc3$stubSave;

    @Inject(method = "copyOf", at = @At("HEAD"))
    private static void mc3$planStubs(ServerLevel level, ChunkAccess chunk,
                                      CallbackInfoReturnable<SerializableChunkData> cir) {
        // Runs before the host copies any section, so the plan is begun ahead of every
        // isCoveredSlot check below.
        StubCoveredColumns.beginPlan(level, chunk);
    }

    /** A covered slot keeps its live section uncopied: the write replaces it with a stub. */
    @WrapOperation(method = "copyOf", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;copy()Lnet/minecraft/world/level/chunk/LevelChunkSection;"))
    private static LevelChunkSection mc3$skipCoveredCopy(LevelChunkSection live, Operation<LevelChunkSection> original,
                                                         @Local(argsOnly = true) ChunkAccess chunk) {
        // For a covered slot the copy keeps a reference to the live section, and
        // replaceCoveredSections puts a stub in that slot during write.
        return StubCoveredColumns.isCoveredSlot(chunk, live) ? live : original.call(live);
    }

    @Inject(method = "copyOf", at = @At("RETURN"))
    private static void mc3$saveContentCubes(ServerLevel level, ChunkAccess chunk,
                                             CallbackInfoReturnable<SerializableChunkData> cir) {
        // A null scan leaves the copy without a StubSave, so both write hooks do nothing for it.
        StubCoveredColumns.StubScan scan = StubCoveredColumns.finishPlan(chunk);
        if (scan == null) {
            return;
        }
        // Stamped after the plan closes. Write later passes it to requireNewestSnapshot for this
        // column.
        long snapshot = StubCoveredColumns.stampSnapshot();
        // A repository closed since the plan saves nothing; the write then refuses the stubs.
        LevelCubeRepository repository = LevelCubeRepository.getIfPresentOrNull(level);
        List<CompletableFuture<Void>> saves = repository == null
                ? List.of() : StubCoveredColumns.scheduleCubeSaves(repository, scan);
        // Marks the live chunk unsaved again. It is handed to the barrier and to two write checks,
        // which decide when to run it.
        Runnable reminder = chunk::markUnsaved;
        ((StubSaveBarrierAccess) cir.getReturnValue()).mc3$setStubSave(new StubSave(level, scan.sectionYs(),
                snapshot, saves, StubCoveredColumns.cubeSaveBarrier(saves, chunk.getPos(), reminder), reminder));
    }

    @Inject(method = "write", at = @At("HEAD"))
    private void mc3$stubCoveredSections(CallbackInfoReturnable<CompoundTag> cir) {
        StubSave save = mc3$stubSave;
        if (save == null) {
            return;
        }
        // All three checks run before replaceCoveredSections, so the section list changes only
        // after each of them has run.
        StubCoveredColumns.requireCubeSavesComplete(save.cubeSaves(), chunkPos, save.unsavedReminder());
        StubCoveredColumns.verifyCovered(chunkPos, save.coveredYs(),
                StubCoveredColumns.coverageAuthorityFor(save.level()), save.unsavedReminder());
        StubCoveredColumns.requireNewestSnapshot(save.level(), chunkPos, save.snapshot());
        StubCoveredColumns.replaceCoveredSections(containerFactory, sectionData, save.coveredYs());
    }

    @Inject(method = "write", at = @At("RETURN"))
    private void mc3$markStubColumn(CallbackInfoReturnable<CompoundTag> cir) {
        // The same non-null StubSave that sent the HEAD hook down the stubbing path gates the
        // marker.
        if (mc3$stubSave != null) {
            StubCoveredColumns.writeStubMarker(cir.getReturnValue());
        }
    }

    /** The empty sections of a stub column's entry are placeholders: their content lives in cubes. */
    @Inject(method = "parse", at = @At("RETURN"))
    private static void mc3$readStubMarker(LevelHeightAccessor heightAccessor, PalettedContainerFactory factory,
                                           CompoundTag tag, CallbackInfoReturnable<@Nullable SerializableChunkData> cir) {
        SerializableChunkData data = cir.getReturnValue();
        // A failed parse gives null, and an unmarked tag stays as the host parsed it.
        if (data == null || !StubCoveredColumns.readStubMarker(tag)) {
            return;
        }
        for (SerializableChunkData.SectionData section : data.sectionData()) {
            // Only sections holding nothing but air are flagged; sections with blocks keep their
            // parsed content.
            if (section.chunkSection() != null && section.chunkSection().hasOnlyAir()) {
                WindowedColumnSections.markPlaceholder(section.chunkSection());
            }
        }
    }

    @Override
    public @Nullable CompletableFuture<Void> mc3$stubSaveBarrier() {
        StubSave save = mc3$stubSave;
        // Null when the copy planned no stubs; ChunkMapSaveMixin passes it to the encode step.
        return save == null ? null : save.barrier();
    }

    @Override
    public void mc3$setStubSave(StubSave save) {
        mc3$stubSave = save;
    }
}
