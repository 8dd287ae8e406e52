package dev.mc3.compat.dh.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.render.RenderBufferHandler;
import com.seibel.distanthorizons.core.render.RenderParams;
import com.seibel.distanthorizons.core.util.objects.SortedArraySet;
import com.seibel.distanthorizons.core.wrapperInterfaces.minecraft.IProfilerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.render.renderPass.IDhTerrainRenderer;

import dev.mc3.compat.dh.DhSlabRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Joins the vertical slabs to DH's LOD terrain pass: once DH has built the base level's render list,
 * each active slab builds its own, and after each opaque or transparent terrain draw of the base level
 * the slabs are drawn the same way (see {@link DhSlabRender}).
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.render.renderer.LodRenderer")
public abstract class DhTerrainPassMixin {

	@WrapOperation(
		method = "renderLodPass",
		at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/render/RenderBufferHandler;buildRenderList(Lcom/seibel/distanthorizons/core/render/RenderParams;)V")
	)
	private void mc3$buildSlabLists(RenderBufferHandler handler, RenderParams params, Operation<Void> original) {
		// The base level's list is built first, then each active slab builds its own.
		original.call(handler, params);
		DhSlabRender.buildLists(params);
	}

	@WrapOperation(
		method = "renderLodPass",
		at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/wrapperInterfaces/render/renderPass/IDhTerrainRenderer;render(Lcom/seibel/distanthorizons/core/render/RenderParams;ZLcom/seibel/distanthorizons/core/util/objects/SortedArraySet;Lcom/seibel/distanthorizons/core/wrapperInterfaces/minecraft/IProfilerWrapper;)V")
	)
	private void mc3$drawSlabs(IDhTerrainRenderer renderer, RenderParams params, boolean opaquePass,
			SortedArraySet<LodBufferContainer> columns, IProfilerWrapper profiler, Operation<Void> original) {
		original.call(renderer, params, opaquePass, columns, profiler);
		// The slabs are drawn right after the base draw, with the same opaque flag, so each pass
		// covers the base level and then the slabs. The base level's columns are not passed on;
		// the slabs use the lists they built themselves.
		DhSlabRender.render(renderer, params, opaquePass, profiler);
	}
}
