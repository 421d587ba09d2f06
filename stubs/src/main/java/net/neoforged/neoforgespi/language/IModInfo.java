// Stand-in for FML's mod description: the id is all the callers read.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();
}
