package com.ixbevan.zqdnd.engine;

/**
 * 规则生效防递归保护。
 *
 * <p>按线程记录规则生效的嵌套深度，以及链式结算可消耗的许可次数。</p>
 */
public final class ModuleEffectGuard {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Integer> CHAIN_TOKENS = ThreadLocal.withInitial(() -> 0);

    private ModuleEffectGuard() {
    }

    /**
     * Each enter must be balanced by one exit on the same thread, or active() stays true.
     */
    public static void enter() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void exit() {
        int value = DEPTH.get() - 1;
        // At depth 0 the thread-local is cleared. Extra exits never leave a negative depth.
        if (value <= 0) {
            DEPTH.remove();
        } else {
            DEPTH.set(value);
        }
    }

    public static boolean active() {
        return DEPTH.get() > 0;
    }

    /** 在执行动作期间开放一次链式许可；链式连接处通过 consumeChainToken 消耗。 */
    public static void runAllowingChain(Runnable action) {
        // An unconsumed token is taken back when the action ends, so it cannot outlive the action;
        // tokens of enclosing actions are left as they are.
        int before = CHAIN_TOKENS.get();
        CHAIN_TOKENS.set(before + 1);
        try {
            action.run();
        } finally {
            int value = Math.min(CHAIN_TOKENS.get(), before);
            if (value <= 0) {
                CHAIN_TOKENS.remove();
            } else {
                CHAIN_TOKENS.set(value);
            }
        }
    }

    /**
     * Returns true once per open token, then false until another is opened.
     */
    public static boolean consumeChainToken() {
        int value = CHAIN_TOKENS.get();
        if (value <= 0) {
            return false;
        }
        if (--value <= 0) {
            CHAIN_TOKENS.remove();
        } else {
            CHAIN_TOKENS.set(value);
        }
        return true;
    }
}
