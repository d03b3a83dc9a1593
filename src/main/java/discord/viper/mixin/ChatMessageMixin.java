/*
 * Relays in-game player chat to the Discord bot by hooking the start of
 * ServerPlayer.sendChatMessage. It passes the sender's name, UUID string and the plain text of the
 * message, and sends nothing while no bot is set.
 */
package discord.viper.mixin;

import discord.viper.ViperBridge;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public class ChatMessageMixin {
    @Inject(at = @At("HEAD"),
            method = "sendChatMessage")
    private void onChatMessage(OutgoingChatMessage chatMessage, boolean addToChat,
                               ChatType.Bound bound, CallbackInfo ci) {
        if (ViperBridge.discordBot != null) {
            // The cast through Object is needed because the mixin class is not a ServerPlayer at
            // compile time.
            ServerPlayer player = (ServerPlayer)(Object)this;
            // Runs once for each receiver: relay only the copy the sender receives
            if (!(chatMessage instanceof OutgoingChatMessage.Player sent)
                    || !sent.message().sender().equals(player.getUUID())) return;
            // getString flattens the component to plain text without its styling.
            Component content = chatMessage.content();
            ViperBridge.discordBot.sendChatMessage(
                    player.getName().getString(),
                    player.getUUID().toString(),
                    content.getString()
            );
        }
    }
}
