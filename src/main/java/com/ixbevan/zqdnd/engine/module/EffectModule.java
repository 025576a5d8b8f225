/*
 * Single-method callback that acts on a rule context with its parameters and returns nothing.
 */
package com.ixbevan.zqdnd.engine.module;

import com.ixbevan.zqdnd.engine.ModuleParams;
import com.ixbevan.zqdnd.engine.RuleContext;

@FunctionalInterface
public interface EffectModule {
    void apply(RuleContext ctx, ModuleParams params);
}
