// Stand-in for Minecraft's ItemStack (stubs/, not the real game): an item name and a count.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("Air", 0);

    private final String name;
    private final int count;

    public ItemStack(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public boolean isEmpty() { return count <= 0; }

    public int getCount() { return count; }

    public Component getHoverName() { return Component.literal(name); }

    @Override
    public String toString() { return count + " " + name; }
}
