// Stand-in for Minecraft's player Inventory (stubs/, not the real game): 36 slots.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] items = new ItemStack[36];

    public Inventory() { Arrays.fill(items, ItemStack.EMPTY); }

    /**
     * 36 here; the game also counts armor and offhand slots, 41 in all.
     */
    public int getContainerSize() { return items.length; }

    public ItemStack getItem(int slot) { return items[slot]; }

    @Override
    public String toString() {
        return Arrays.stream(items).filter(s -> !s.isEmpty()).map(ItemStack::toString).collect(Collectors.joining(", ", "[", "]"));
    }
}
