// Stand-in for Minecraft's baked model: an item's quads by face (the stand-in's item models have none), its particle
// sprite and its render passes (itself).
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BakedModel {
    private final TextureAtlasSprite particleIcon = new TextureAtlasSprite(new SpriteContents(16, 16));

    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return List.of();
    }

    public TextureAtlasSprite getParticleIcon() {
        return particleIcon;
    }

    public boolean isCustomRenderer() {
        return false;
    }

    /** NeoForge: the models drawn for the stack, in order. */
    public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        return List.of(this);
    }
}
