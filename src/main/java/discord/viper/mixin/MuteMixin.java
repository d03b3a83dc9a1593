/*
 * Checks for a mute at the start of the chat and chat-command handlers. When PunishmentManager
 * reports the sending player muted, the player is told so and handling of the packet is cancelled.
 * A command beginning with viperbridge link is let through before the check.
 */
package discord.viper.mixin;

import discord.viper.ViperBridge;
import discord.viper.engine.ServerEventsHandler;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blocks muted players from chatting and running commands at the packet listener.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public class MuteMixin {
    @Shadow public ServerPlayer player;

    /**
     * Returns false when no punishment manager exists or the name is null. A failure to deliver
     * the notice is swallowed so the caller still cancels.
     */
    private boolean checkMuted() {
        if (ViperBridge.punishments == null) return false;
        String name = ServerEventsHandler.playerName(player);
        if (name == null || !ViperBridge.punishments.isMuted(name)) return false;
        try {
            player.sendSystemMessage(Component.literal("§cYou are muted."));
        } catch (Exception ignored) {}
        return true;
    }

    @Inject(at = @At("HEAD"), method = "handleChat", cancellable = true)
    private void onChat(ServerboundChatPacket packet, CallbackInfo ci) {
        if (checkMuted()) ci.cancel();
    }

    @Inject(at = @At("HEAD"), method = "handleChatCommand", cancellable = true)
    private void onChatCommand(ServerboundChatCommandPacket packet, CallbackInfo ci) {
        // the link command stays usable while muted
        try {
            // The command text is matched by prefix, and if reading it throws, the mute check
            // still applies.
            if (packet.command().startsWith("viperbridge link")) return;
        } catch (Exception ignored) {}
        if (checkMuted()) ci.cancel();
    }
}
