// Stand-in for the Paper API, not part of the plug-in: a titled row of item slots, compared by identity.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class Inventory {
    private final ItemStack[] items;
    private final Component title;
    private final List<Player> viewers = new ArrayList<>();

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

    /** The players who have this inventory open; the server keeps it up to date. */
    public List<Player> getViewers() {
        return viewers;
    }

    /** Closes this inventory for each player who has it open and returns how many they were. */
    public int close() {
        List<Player> closing = List.copyOf(viewers);
        closing.forEach(Player::closeInventory);
        return closing.size();
    }
}
