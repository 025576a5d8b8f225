/*
 * Interface with a required canConsume check and an optional consume step that does nothing unless
 * overridden, so a lambda supplies only the check.
 */
package com.ixbevan.zqdnd.engine.module;

import com.ixbevan.zqdnd.engine.ModuleParams;
import com.ixbevan.zqdnd.engine.RuleContext;

@FunctionalInterface
public interface ResourceModule {
    boolean canConsume(RuleContext ctx, ModuleParams params);

    default void consume(RuleContext ctx, ModuleParams params) {
        // default no-op
    }
}
