// Stand-in for top.theillusivec4.curios.api.type.ISlotType: one kind of curio slot (id, size, order).
package top.theillusivec4.curios.api.type;

public interface ISlotType {
    String getIdentifier();

    int getSize();
}
