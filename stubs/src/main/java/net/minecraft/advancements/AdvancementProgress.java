// Stand-in for Minecraft's AdvancementProgress (stubs/, not the real game).
package net.minecraft.advancements;

public record AdvancementProgress(boolean isDone) {}
