// Stand-in for slimeknights.tconstruct.library.modifiers.Modifier: a tool trait; hidden ones are not displayed.
package slimeknights.tconstruct.library.modifiers;

public class Modifier {
    private final boolean hidden;

    public Modifier(boolean hidden) {
        this.hidden = hidden;
    }

    /** Whether the modifier shows in tooltips and books (advanced: the advanced-tooltip view). */
    public boolean shouldDisplay(boolean advanced) { return !hidden; }
}
