// Stand-in for ModLauncher's voting context; the coremod never reads it.
package cpw.mods.modlauncher.api;

public interface ITransformerVotingContext {
}
