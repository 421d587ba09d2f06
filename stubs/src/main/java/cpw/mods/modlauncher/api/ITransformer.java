// Stand-in for ModLauncher's transformer API: the members the coremod and the stand-in host call.
package cpw.mods.modlauncher.api;

import java.util.Set;

public interface ITransformer<T> {
    T transform(T input, ITransformerVotingContext context);

    TransformerVoteResult castVote(ITransformerVotingContext context);

    Set<Target<T>> targets();

    TargetType<T> getTargetType();

    default Set<String> labels() {
        return Set.of();
    }

    /** A class (by its dotted name) that a transformer asks to receive. */
    record Target<T>(String className, TargetType<T> targetType) {
        public static Target<org.objectweb.asm.tree.ClassNode> targetClass(String className) {
            return new Target<>(className, TargetType.CLASS);
        }
    }
}
