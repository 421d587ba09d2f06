// Stand-in for Apothic Attributes' attributes panel: whether the next inventory screen opens with it shown (as when
// swapped to from the Curios screen).
package dev.shadowsoffire.apothic_attributes.client;

public final class AttributesGui {
    public static boolean wasOpen;
    public static boolean swappedFromCurios;

    private AttributesGui() {}
}
