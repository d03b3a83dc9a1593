// Stand-in for Minecraft's ServerboundChatPacket (stubs/, not the real game): a chat line.
package net.minecraft.network.protocol.game;

public record ServerboundChatPacket(String message) {}
