// Stand-in for Minecraft's Advancement (stubs/, not the real game).
package net.minecraft.advancements;

import java.util.Optional;

public record Advancement(Optional<DisplayInfo> display) {}
