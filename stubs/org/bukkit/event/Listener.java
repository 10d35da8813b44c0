// Stand-in for the Paper API, not part of the plug-in.
package org.bukkit.event;

public interface Listener {
}
