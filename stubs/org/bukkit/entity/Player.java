// Stand-in for the Paper API, not part of the plug-in.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public interface Player extends CommandSender, OfflinePlayer {
    UUID getUniqueId();

    void openInventory(Inventory inventory);

    void closeInventory();
}
