// Stand-in for Minecraft's ChatType (stubs/, not the real game): only the type ChatMessageMixin names.
package net.minecraft.network.chat;

public class ChatType {
    public static class Bound {
    }
}
