// Stand-in for NeoForge's item ability: an action a tool can perform, by name.
package net.neoforged.neoforge.common;

public record ItemAbility(String name) {
    public static ItemAbility get(String name) {
        return new ItemAbility(name);
    }
}
