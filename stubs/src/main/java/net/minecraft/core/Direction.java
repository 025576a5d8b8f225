// Stand-in for net.minecraft.core.Direction: the six block faces with their unit steps.
package net.minecraft.core;

public enum Direction {
    DOWN(0, 1, "down", 0, -1, 0),
    UP(1, 0, "up", 0, 1, 0),
    NORTH(2, 3, "north", 0, 0, -1),
    SOUTH(3, 2, "south", 0, 0, 1),
    WEST(4, 5, "west", -1, 0, 0),
    EAST(5, 4, "east", 1, 0, 0);

    private final String name;

    Direction(int data3d, int oppositeIndex, String name, int stepX, int stepY, int stepZ) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
