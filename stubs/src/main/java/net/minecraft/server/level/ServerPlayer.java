// Stand-in for Minecraft's ServerPlayer (stubs/, not the real game): an offline-mode player at spawn.
// Messages sent to the player are written to the log.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    public int experienceLevel;

    private final MinecraftServer server;
    private final String name;
    private final UUID uuid;
    private final FoodData foodData = new FoodData();
    private final Inventory inventory = new Inventory();
    private float health = 20.0F;
    private double x = 0.5, y = 64, z = 0.5;

    public ServerPlayer(MinecraftServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public String getScoreboardName() { return name; }

    public Component getName() { return Component.literal(name); }

    /**
     * This is the plain name here, while Minecraft's display name adds the team prefix, suffix and
     * colour and a hover event.
     */
    public Component getDisplayName() { return Component.literal(name); }

    public UUID getUUID() { return uuid; }

    public float getHealth() { return health; }

    /**
     * This is fixed at 20 here, while Minecraft reads the max-health attribute, which effects and
     * equipment can change.
     */
    public float getMaxHealth() { return 20.0F; }

    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }

    public FoodData getFoodData() { return foodData; }

    public Inventory getInventory() { return inventory; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void sendSystemMessage(Component message) { MinecraftServer.LOGGER.info("[to {}] {}", name, message.getString()); }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, server.getPlayerList().getOpLevel(uuid)); }
}
