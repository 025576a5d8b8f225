// Stand-in for io.github.apace100.origins.origin.Impact: an origin's impact level.
package io.github.apace100.origins.origin;

public enum Impact {
    NONE(0),
    LOW(1),
    MEDIUM(2),
    HIGH(3);

    private final int impactValue;

    Impact(int impactValue) {
        this.impactValue = impactValue;
    }

    public int getImpactValue() { // getImpactValue
        return impactValue;
    }
}
