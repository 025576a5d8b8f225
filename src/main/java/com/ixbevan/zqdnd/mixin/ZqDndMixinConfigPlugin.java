/*
 * Mixin config plugin that applies each optional-mod mixin only when the mod it targets is in
 * Forge's loading mod list. shouldApplyMixin matches exact target and mixin name pairs for Curios,
 * two Origins screens and the battle correction mod; any other pair is applied without a check.
 * The other plugin callbacks do nothing, getMixins adds no extra mixins, and no custom refmap is
 * given.
 */
package com.ixbevan.zqdnd.mixin;

import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class ZqDndMixinConfigPlugin implements IMixinConfigPlugin {
    private static final String CURIOS_TARGET = "top.theillusivec4.curios.mixin.CuriosImplMixinHooks";
    private static final String CURIOS_MIXIN = "com.ixbevan.zqdnd.mixin.CuriosImplMixinHooksMixin";
    private static final String ORIGINS_TARGET = "io.github.apace100.origins.screen.ChooseOriginScreen";
    private static final String ORIGINS_MIXIN = "com.ixbevan.zqdnd.mixin.ChooseOriginScreenMixin";
    private static final String ORIGINS_WAIT_TARGET = "io.github.apace100.origins.screen.WaitForNextLayerScreen";
    private static final String ORIGINS_WAIT_MIXIN = "com.ixbevan.zqdnd.mixin.WaitForNextLayerScreenMixin";
    private static final String BATTLECORRECTION_TARGET = "pers.roinflam.battlecorrection.attributes.AttributeCustomCriticalDamage";
    private static final String BATTLECORRECTION_MIXIN = "com.ixbevan.zqdnd.mixin.BattleCorrectionCriticalHitMixin";

    @Override
    public void onLoad(String mixinPackage) {
        // No-op.
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null keeps the default refmap.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Both names must match, so another mixin on the same target falls through to the final
        // true.
        if (CURIOS_TARGET.equals(targetClassName) && CURIOS_MIXIN.equals(mixinClassName)) {
            return isModLoading("curios");
        }
        if (ORIGINS_TARGET.equals(targetClassName) && ORIGINS_MIXIN.equals(mixinClassName)) {
            return isModLoading("origins");
        }
        if (ORIGINS_WAIT_TARGET.equals(targetClassName) && ORIGINS_WAIT_MIXIN.equals(mixinClassName)) {
            return isModLoading("origins");
        }
        if (BATTLECORRECTION_TARGET.equals(targetClassName) && BATTLECORRECTION_MIXIN.equals(mixinClassName)) {
            return isModLoading("battlecorrection");
        }
        // Mixins not listed above, such as the Minecraft screen-change hook, always apply.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        // No-op.
    }

    @Override
    public List<String> getMixins() {
        // An empty list means this plugin contributes no mixins beyond those already configured.
        return List.of();
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // No-op.
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // No-op.
    }

    private static boolean isModLoading(String modId) {
        // Any Throwable, or a null mod list, counts as not loaded, so the gated mixin is skipped
        // instead of stopping mixin selection.
        try {
            LoadingModList list = LoadingModList.get();
            // getModFileById gives null for an id that is not in the list, so for example
            // isModLoading("curios") is false when Curios is absent.
            return list != null && list.getModFileById(modId) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
