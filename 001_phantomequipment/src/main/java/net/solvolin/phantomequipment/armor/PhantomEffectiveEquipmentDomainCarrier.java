package net.solvolin.phantomequipment.armor;

/** Accessor for an attached effective equipment domain, which may be null. */
public interface PhantomEffectiveEquipmentDomainCarrier {
    /**
     * Callers must handle a null result when no domain is attached.
     */
    PhantomEffectiveEquipmentDomain phantomEquipment$getEffectiveEquipmentDomain();
    void phantomEquipment$setEffectiveEquipmentDomain(PhantomEffectiveEquipmentDomain domain);
}
