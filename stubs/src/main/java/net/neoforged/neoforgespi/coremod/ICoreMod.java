// Stand-in for FML's coremod service, found through java.util.ServiceLoader by the stand-in host.
package net.neoforged.neoforgespi.coremod;

import cpw.mods.modlauncher.api.ITransformer;

public interface ICoreMod {
    Iterable<? extends ITransformer<?>> getTransformers();
}
