// Stand-in for Curios' stacks of one slot type of a wearer.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    String getIdentifier();

    IDynamicStackHandler getStacks();

    int getSlots();
}
