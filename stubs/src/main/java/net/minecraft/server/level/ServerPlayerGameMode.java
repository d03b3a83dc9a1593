// Stand-in for Minecraft's ServerPlayerGameMode (stubs/, not the real game).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    public GameType getGameModeForPlayer() { return GameType.SURVIVAL; }
}
