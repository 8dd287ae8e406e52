package dev.mc3.compat.voxy;

import dev.mc3.Mc3;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * The plugin of {@code mc3-voxy.mixins.json}: its mixins target Voxy's own classes, so none applies
 * without Voxy. The mixins that assume MC³'s 12-bit-Y key layout apply together, and only on a Voxy
 * whose layout {@link VoxyKeyPacking} knows, which then turns that layout on; the biome-id mixin only
 * on a Voxy whose biome list {@link VoxyBiomeGaps} knows.
 */
public final class VoxyMixinPlugin implements IMixinConfigPlugin {
    /** The world-section id, the storage folder, the top-level window and the shader decoder. */
    private static final Set<String> KEY_LAYOUT_MIXINS = Set.of("VoxyWorldEngineKeyMixin", "VoxyKeyStorageMixin",
            "VoxyTopLevelWindowMixin", "VoxyShaderMixin");
    private static final String BIOME_ID_MIXIN = "VoxyBiomeIdMixin";

    /** The installed Voxy's version; null without Voxy. */
    private @Nullable String version;
    private boolean keyLayout;
    private boolean biomeGaps;

    @Override
    public void onLoad(final String mixinPackage) {
        // Without a voxy mod container the version stays null, and every mixin of this config is
        // refused below.
        this.version = FabricLoader.getInstance().getModContainer("voxy")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
        if (this.version == null) {
            return;
        }
        // Each group is decided independently from the same version string, so one group can apply
        // without the other.
        this.keyLayout = VoxyKeyPacking.appliesTo(this.version);
        this.biomeGaps = VoxyBiomeGaps.appliesTo(this.version);
        // The packing is switched on here, during onLoad and so before any mixin applies, so the
        // key and shader mixins and the packer use one layout.
        if (this.keyLayout) {
            VoxyKeyPacking.setActive(true);
        }
        Mc3.LOGGER.info("MC3-VOXY Voxy {}: 12-bit Y key layout {}, biome-id gaps {}", this.version,
                this.keyLayout ? "on" : "off (unknown layout)", this.biomeGaps ? "kept" : "not kept");
    }

    @Override
    public @Nullable String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        if (this.version == null) {
            return false;
        }
        // Matches on the simple class name, so the sets hold names without the package.
        final String name = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        // The key-layout mixins stand or fall together; applying only some would leave the CPU and
        // GPU sides using different layouts.
        if (KEY_LAYOUT_MIXINS.contains(name)) {
            return this.keyLayout;
        }
        // Any other mixin applies whenever Voxy is present; the biome-id mixin also needs a known
        // biome list.
        return !name.equals(BIOME_ID_MIXIN) || this.biomeGaps;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
    }

    @Override
    public @Nullable List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
            final IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
            final IMixinInfo mixinInfo) {
    }
}
