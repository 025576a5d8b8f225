// Stand-in for slimeknights.tconstruct.library.tools.definition.ToolDefinition: a tool kind's definition.
package slimeknights.tconstruct.library.tools.definition;

public class ToolDefinition {
    private final boolean hasMaterials;

    public ToolDefinition(boolean hasMaterials) {
        this.hasMaterials = hasMaterials;
    }

    /** Whether tools of this kind are built from materials (then listed in their tic_materials tag). */
    public boolean hasMaterials() { return hasMaterials; }
}
