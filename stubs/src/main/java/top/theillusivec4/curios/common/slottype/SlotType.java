// Stand-in for top.theillusivec4.curios.common.slottype.SlotType: a slot type of the catalog.
package top.theillusivec4.curios.common.slottype;

import top.theillusivec4.curios.api.type.ISlotType;

public record SlotType(String identifier, int size, int order) implements ISlotType {
    public String getIdentifier() { return identifier; }

    public int getSize() { return size; }
}
