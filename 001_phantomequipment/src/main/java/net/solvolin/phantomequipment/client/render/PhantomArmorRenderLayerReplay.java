package net.solvolin.phantomequipment.client.render;

/// final 盔甲 render 调用拥有的责任 mask 访问点。
public interface PhantomArmorRenderLayerReplay {
    /// 返回只属于当前 owner 的盔甲 semantic slot bit。
    int phantomEquipment$semanticBody$visualReplayArmorMask();
}
