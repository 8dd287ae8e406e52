package dev.mc3.compat.dh;

import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.dependencyInjection.ModAccessorInjector;
import com.seibel.distanthorizons.core.render.RenderBufferHandler;
import com.seibel.distanthorizons.core.render.RenderParams;
import com.seibel.distanthorizons.core.util.objects.SortedArraySet;
import com.seibel.distanthorizons.core.wrapperInterfaces.minecraft.IProfilerWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.IIrisAccessor;
import com.seibel.distanthorizons.core.wrapperInterfaces.render.renderPass.IDhTerrainRenderer;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.mc3.Mc3;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Renders every active vertical slab through the Distant Horizons terrain pass.
 *
 * <p>For each {@link DhSlabRegistry.ActiveSlab} the client level wrapper and the
 * buffer handler (list building) or the world Y offset (drawing) in
 * {@link RenderParams} are swapped to the slab's own, and restored afterwards.
 */
public final class DhSlabRender {

    /** The render path of the current frame. */
    enum RenderPath {
        /** No shader pack in use. */
        VANILLA,
        /** Iris shader pack in use. */
        IRIS_SHADER,
        /** Iris shadow pass. */
        IRIS_SHADOW;

        /** Whether slabs are drawn on this path. */
        boolean supportsSlabs() {
            // Every path currently returns true, so the path check in buildLists and render never
            // skips slabs.
            return true;
        }
    }

    /** Log a renderer failure once (slabs would flood otherwise). */
    private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();

    private DhSlabRender() {}

    /** Pure decision: which path serves this pass. */
    static RenderPath renderPath(boolean shaderPackInUse, boolean shadowPass) {
        // The shadow pass wins over the shader flag, so a shadow pass always maps to IRIS_SHADOW.
        return shadowPass ? RenderPath.IRIS_SHADOW
                : shaderPackInUse ? RenderPath.IRIS_SHADER : RenderPath.VANILLA;
    }

    private static RenderPath currentRenderPath() {
        // Without Iris the accessor is null and both flags read false, giving VANILLA.
        IIrisAccessor iris = (IIrisAccessor) ModAccessorInjector.INSTANCE.get(IIrisAccessor.class);
        boolean shaderPack = iris != null && iris.isShaderPackInUse();
        boolean shadowPass = iris != null && iris.isRenderingShadowPass();
        return renderPath(shaderPack, shadowPass);
    }

    /** Build a render list per active slab. No-op without slabs. */
    public static void buildLists(RenderParams params) {
        List<DhSlabRegistry.ActiveSlab> slabs = DhSlabRegistry.active();
        if (slabs.isEmpty() || !currentRenderPath().supportsSlabs()) {
            return;
        }
        // Swap wrapper and handler to each slab's own; the originals are restored below.
        IClientLevelWrapper savedWrapper = params.clientLevelWrapper;
        RenderBufferHandler savedHandler = params.renderBufferHandler;
        // The start time is read only when stats are on; otherwise 0 is kept and never used.
        long t = DhSlabStats.ENABLED ? System.nanoTime() : 0L;
        try {
            for (DhSlabRegistry.ActiveSlab slab : slabs) {
                // A slab whose level has no buffer handler yet is skipped and builds no list.
                RenderBufferHandler handler = slab.level().getRenderBufferHandler();
                if (handler == null) {
                    continue;
                }
                // The wrapper and handler must both be set before building, since DH reads them
                // from params during the build.
                params.clientLevelWrapper = slab.client();
                params.renderBufferHandler = handler;
                handler.buildRenderList(params);
                if (DhSlabStats.ENABLED) {
                    DhSlabStats.listBuilt(slab.slab(), handler.getColumnRenderBuffers().size());
                }
            }
        } catch (RuntimeException e) {
            // One failing slab ends the loop for the rest of this frame; the finally block still
            // restores params.
            logOnce(e);
        } finally {
            // Restoring here lets DH's own pass after this one see its original wrapper and
            // handler, even after an exception.
            params.clientLevelWrapper = savedWrapper;
            params.renderBufferHandler = savedHandler;
            if (DhSlabStats.ENABLED) {
                DhSlabStats.time(DhSlabStats.T_LISTS, t);
            }
        }
    }

    /**
     * Draw each slab's terrain through DH's renderer for the given opaque or
     * transparent pass.
     */
    public static void render(
            IDhTerrainRenderer terrainRenderer, RenderParams params,
            boolean opaquePass, IProfilerWrapper profiler) {
        List<DhSlabRegistry.ActiveSlab> slabs = DhSlabRegistry.active();
        if (slabs.isEmpty() || !currentRenderPath().supportsSlabs()) {
            return;
        }
        // Swap the wrapper to each slab's client proxy and the render to that slab's bottom Y.
        IClientLevelWrapper savedWrapper = params.clientLevelWrapper;
        // Only the wrapper and Y offset are swapped here; the buffer handler is left as it was.
        int savedYOffset = params.worldYOffset;
        long t = DhSlabStats.ENABLED ? System.nanoTime() : 0L;
        try {
            for (DhSlabRegistry.ActiveSlab slab : slabs) {
                RenderBufferHandler handler = slab.level().getRenderBufferHandler();
                SortedArraySet<LodBufferContainer> columns =
                        handler == null ? null : handler.getColumnRenderBuffers();
                // Slabs with no handler, or no built columns yet, are skipped so the renderer is
                // never handed an empty set.
                if (columns == null || columns.size() == 0) {
                    continue;
                }
                params.clientLevelWrapper = slab.client();
                // Each slab is drawn at its own bottom Y, so the window-relative LOD Y lands at
                // the right world height.
                params.worldYOffset = slab.minY();
                terrainRenderer.render(params, opaquePass, columns, profiler);
                // drew() checks ENABLED itself, so no guard is needed here.
                DhSlabStats.drew(slab.slab(), columns.size());
            }
        } catch (RuntimeException e) {
            logOnce(e);
        } finally {
            params.clientLevelWrapper = savedWrapper;
            params.worldYOffset = savedYOffset;
            if (DhSlabStats.ENABLED) {
                DhSlabStats.time(DhSlabStats.T_DRAW, t);
            }
        }
    }

    private static void logOnce(RuntimeException e) {
        // Only the first failure across both build and draw is logged; later ones are dropped for
        // the rest of the run.
        if (FAILURE_LOGGED.compareAndSet(false, true)) {
            Mc3.LOGGER.warn("Distant Horizons slab rendering failed (logged once): {}",
                    e.toString(), e);
        }
    }
}
