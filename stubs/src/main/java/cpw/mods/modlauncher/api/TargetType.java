// Stand-in for ModLauncher's TargetType: only whole classes are transformed in the stand-in host.
package cpw.mods.modlauncher.api;

import org.objectweb.asm.tree.ClassNode;

public final class TargetType<T> {
    public static final TargetType<ClassNode> CLASS = new TargetType<>("CLASS");

    private final String name;

    private TargetType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
