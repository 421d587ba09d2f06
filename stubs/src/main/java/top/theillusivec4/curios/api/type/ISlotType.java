// Stand-in for Curios' slot type: an identifier and a base size (from the slot definition files).
package top.theillusivec4.curios.api.type;

public interface ISlotType {
    String getIdentifier();

    int getSize();
}
