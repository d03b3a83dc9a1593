// Stand-in for Minecraft's PlayerAdvancements (stubs/, not the real game): only the class AdvancementMixin targets.
package net.minecraft.server;

public class PlayerAdvancements {
}
