// Stand-in for net.minecraftforge.common.util.NonNullFunction: a function of a non-null value.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    R apply(T t);
}
