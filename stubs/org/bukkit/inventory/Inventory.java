// Stand-in for the Paper API, not part of the plug-in: a titled row of item slots, compared by identity.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final ItemStack[] items;
    private final Component title;

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    /** A null item empties the slot. */
    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public Component getTitle() {
        return title;
    }
}
