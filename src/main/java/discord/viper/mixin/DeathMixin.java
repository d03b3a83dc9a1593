/*
 * Logs each player death and forwards the rendered death message to the Discord bot, running after
 * ServerPlayer.die completes. A death is skipped entirely when playerName returns null.
 */
package discord.viper.mixin;

import discord.viper.ViperBridge;
import discord.viper.engine.ServerEventsHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public class DeathMixin {
    @Inject(at = @At("TAIL"), method = "die")
    private void onDeath(DamageSource damageSource, CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer)(Object)this;
        String playerName = ServerEventsHandler.playerName(player);
        if (playerName == null) return;

        // The localized death message is built for this player, so the text sent to Discord
        // already names the victim.
        String deathMessage = damageSource.getLocalizedDeathMessage(player).getString();
        ViperBridge.LOGGER.info("Player died: {} - {}", playerName, deathMessage);

        if (ViperBridge.discordBot != null) {
            ViperBridge.discordBot.sendDeathMessage(deathMessage);
        }
    }
}
