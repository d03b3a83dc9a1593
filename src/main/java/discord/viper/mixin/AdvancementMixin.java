/*
 * Announces completed advancements once PlayerAdvancements.award has finished. It checks that the
 * call granted something, that the whole advancement is now done, and that its display is set to
 * announce in chat. It then logs the player name with the title and forwards both to the Discord
 * bot when one exists.
 */
package discord.viper.mixin;

import discord.viper.ViperBridge;
import discord.viper.engine.ServerEventsHandler;

import java.util.Optional;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerAdvancements.class)
public class AdvancementMixin {
    @Shadow private ServerPlayer player;

    /**
     * Mixin binds this to the target's own method, so the placeholder body never runs.
     */
    @Shadow
    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        throw new AssertionError();
    }

    @Inject(at = @At("TAIL"), method = "award")
    private void onAdvancement(AdvancementHolder advancement, String criterionKey,
                               CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValue() == null || !cir.getReturnValue()) return;

        // Granting one criterion can leave others open, and only full completion is relayed.
        if (!getOrStartProgress(advancement).isDone()) return;

        Optional<DisplayInfo> display = advancement.value().display();
        if (display.isEmpty() || !display.get().shouldAnnounceChat()) return;

        String playerName = ServerEventsHandler.playerName(player);
        if (playerName == null || playerName.isEmpty()) return;

        String advancementTitle = display.get().getTitle().getString();

        ViperBridge.LOGGER.info("Advancement made by {}: {}", playerName, advancementTitle);

        if (ViperBridge.discordBot != null) {
            ViperBridge.discordBot.sendAdvancementMessage(playerName, advancementTitle, "");
        }
    }
}
