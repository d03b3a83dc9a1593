// Stand-in for Minecraft's AdvancementHolder (stubs/, not the real game): only what AdvancementMixin calls.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {}
