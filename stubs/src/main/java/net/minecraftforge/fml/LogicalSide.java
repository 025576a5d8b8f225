// Stand-in for net.minecraftforge.fml.LogicalSide: the logical side of an event.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT,
    SERVER;
}
