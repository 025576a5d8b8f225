// Stand-in for slimeknights.tconstruct.library.tools.item.ModifiableItem: a Tinkers tool item of one definition.
package slimeknights.tconstruct.library.tools.item;

import net.minecraft.world.item.Item;
import slimeknights.tconstruct.library.tools.definition.ToolDefinition;

/**
 * Holds only the tool definition and adds none of the tool behaviour of the real ModifiableItem.
 */
public class ModifiableItem extends Item implements IModifiable {
    private final ToolDefinition toolDefinition;

    public ModifiableItem(Item.Properties properties, ToolDefinition toolDefinition) {
        super(properties);
        this.toolDefinition = toolDefinition;
    }

    @Override
    public ToolDefinition getToolDefinition() { return toolDefinition; }
}
