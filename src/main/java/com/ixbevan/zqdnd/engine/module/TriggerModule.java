/*
 * Single-method interface that decides whether a rule should fire for a given context and
 * parameters.
 */
package com.ixbevan.zqdnd.engine.module;

import com.ixbevan.zqdnd.engine.ModuleParams;
import com.ixbevan.zqdnd.engine.RuleContext;

@FunctionalInterface
public interface TriggerModule {
    boolean shouldFire(RuleContext ctx, ModuleParams params);
}
