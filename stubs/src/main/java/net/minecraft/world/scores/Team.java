// Stand-in for net.minecraft.world.scores.Team: only what zq_dnd and the stand-in call.
package net.minecraft.world.scores;

public class Team {
    // isAlliedTo
    public boolean m_83536_(Team other) {
        return other == this;
    }
}
