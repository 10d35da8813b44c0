// Stand-in for the Paper API, not part of the plug-in: enables plug-ins and passes events to their listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /** Registers every public method marked @EventHandler that takes one event. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are taken here; Paper also registers the listener class's own
        // non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Event event) {
        // Handlers run in the order they were registered; Paper orders them by EventPriority.
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    handler.plugin().getLogger().log(Level.SEVERE,
                            "Could not pass " + event.getClass().getSimpleName() + ": " + cause, cause);
                }
            }
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    public void disablePlugin(JavaPlugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
        plugin.setEnabled(false);
    }
}
