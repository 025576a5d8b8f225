// Stand-in for net.minecraft.world.scores.Team: only what zq_dnd and the stand-in call.
package net.minecraft.world.scores;

public class Team {
    private final String name;

    // host: a team is just its name here (no scoreboard)
    public Team(String name) {
        this.name = name;
    }

    // getName
    public String m_5758_() {
        return name;
    }

    // isAlliedTo
    public boolean m_83536_(Team other) {
        return other == this;
    }
}
