/*
 * Functional interface for a rule step that gets the rule context, its parameters and an
 * AttributeRuleValues holder and returns nothing.
 */
package com.ixbevan.zqdnd.engine.module;

import com.ixbevan.zqdnd.engine.AttributeRuleValues;
import com.ixbevan.zqdnd.engine.ModuleParams;
import com.ixbevan.zqdnd.engine.RuleContext;

@FunctionalInterface
public interface AttributeRuleModule {
    void apply(RuleContext ctx, ModuleParams params, AttributeRuleValues values);
}
