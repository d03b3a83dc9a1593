// Stand-in for Minecraft's OutgoingChatMessage (stubs/, not the real game).
package net.minecraft.network.chat;

public interface OutgoingChatMessage {
    Component content();

    /** A message a player sent. */
    record Player(PlayerChatMessage message) implements OutgoingChatMessage {
        public Component content() { return message.decoratedContent(); }
    }
}
