// Stand-in for ModLauncher's vote result.
package cpw.mods.modlauncher.api;

public enum TransformerVoteResult {
    YES, NO, REJECT, DEFER
}
