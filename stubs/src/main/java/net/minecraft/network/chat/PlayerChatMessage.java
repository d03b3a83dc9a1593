// Stand-in for Minecraft's PlayerChatMessage (stubs/, not the real game): a chat message and who sent it.
package net.minecraft.network.chat;

import java.util.UUID;

public record PlayerChatMessage(UUID sender, Component decoratedContent) {
}
