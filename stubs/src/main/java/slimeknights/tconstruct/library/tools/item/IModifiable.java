// Stand-in for slimeknights.tconstruct.library.tools.item.IModifiable: an item that is a Tinkers tool.
package slimeknights.tconstruct.library.tools.item;

import slimeknights.tconstruct.library.tools.definition.ToolDefinition;

public interface IModifiable {
    ToolDefinition getToolDefinition();
}
