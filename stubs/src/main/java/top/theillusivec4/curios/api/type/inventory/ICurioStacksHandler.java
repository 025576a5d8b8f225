// Stand-in for top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler: the slots of one type on one entity.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    String getIdentifier();

    IDynamicStackHandler getStacks();

    int getSlots();
}
