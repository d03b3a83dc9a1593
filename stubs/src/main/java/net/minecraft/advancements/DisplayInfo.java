// Stand-in for Minecraft's advancement DisplayInfo (stubs/, not the real game).
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public record DisplayInfo(Component getTitle, boolean shouldAnnounceChat) {}
