// Stand-in for Minecraft's OutgoingChatMessage (stubs/, not the real game).
package net.minecraft.network.chat;

public interface OutgoingChatMessage {
    Component content();
}
