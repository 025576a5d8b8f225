/*
 * Single-method interface that picks a list of Minecraft entities for a rule context and its
 * parameters.
 */
package com.ixbevan.zqdnd.engine.module;

import com.ixbevan.zqdnd.engine.ModuleParams;
import com.ixbevan.zqdnd.engine.RuleContext;

import java.util.List;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface TargetModule {
    List<Entity> select(RuleContext ctx, ModuleParams params);
}
