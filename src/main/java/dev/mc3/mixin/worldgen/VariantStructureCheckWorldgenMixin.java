/*
 * Lets entity-variant spawn checks answer from structure generation data before the vanilla
 * structure test runs. At the head of test, the injected method asks WorldgenStructureLookup for a
 * structure start that has a piece at the spawn position and belongs to requiredStructures. When
 * one is found, its validity becomes the result and the vanilla body is skipped; a null result
 * lets the vanilla test run.
 */
package dev.mc3.mixin.worldgen;

import dev.mc3.worldgen.WorldgenStructureLookup;

import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.variant.SpawnContext;
import net.minecraft.world.entity.variant.StructureCheck;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StructureCheck.class)
public abstract class VariantStructureCheckWorldgenMixin {
    /**
     * Shadowed from StructureCheck; its contains method is the filter handed to the lookup.
     */
    @Shadow @Final private HolderSet<Structure> requiredStructures;

    /**
     * Answers from the structure generation pass when one of the required structures has a piece
     * at the spawn position; otherwise the vanilla check runs.
     */
    @Inject(method = "test(Lnet/minecraft/world/entity/variant/SpawnContext;)Z",
            at = @At("HEAD"), cancellable = true)
    private void mc3$answerFromGenerationPass(SpawnContext context,
                                              CallbackInfoReturnable<Boolean> callback) {
        StructureStart start = WorldgenStructureLookup.structureWithPieceAt(
                context.pos(), requiredStructures::contains);
        if (start != null) {
            // The cancellable callback skips the vanilla body here, so a start that is found but
            // invalid yields false instead of falling through.
            callback.setReturnValue(start.isValid());
        }
    }
}
