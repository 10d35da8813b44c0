// Stand-in for the Paper API, not part of the plug-in.
package org.bukkit;

public interface OfflinePlayer {
    /** The name of a player who has been on the server, else null. */
    String getName();
}
