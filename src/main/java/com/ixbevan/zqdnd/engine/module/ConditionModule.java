/*
 * Single-method interface that answers yes or no for a rule context and its parameters.
 */
package com.ixbevan.zqdnd.engine.module;

import com.ixbevan.zqdnd.engine.ModuleParams;
import com.ixbevan.zqdnd.engine.RuleContext;

@FunctionalInterface
public interface ConditionModule {
    boolean test(RuleContext ctx, ModuleParams params);
}
