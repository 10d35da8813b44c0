// Stand-in for the Paper API, not part of the plug-in: what the stand-in server answers.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    /** The online player of this name, ignoring case. */
    Player getPlayerExact(String name);

    /** The online player of this name ignoring case, else the one whose name starts with it. */
    Player getPlayer(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();
}
