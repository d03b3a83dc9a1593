// Stand-in for Minecraft's ServerboundChatCommandPacket (stubs/, not the real game): a command typed without its '/'.
package net.minecraft.network.protocol.game;

public record ServerboundChatCommandPacket(String command) {}
