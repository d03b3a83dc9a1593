// Stand-in for Minecraft's DamageSource (stubs/, not the real game): only what DeathMixin calls.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class DamageSource {
    public Component getLocalizedDeathMessage(ServerPlayer player) {
        return Component.literal(player.getScoreboardName() + " died");
    }
}
