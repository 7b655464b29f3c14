/* Plain stand-in for the Paper server, written for this project: listeners and event dispatch. */
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Calls {@link EventHandler} methods from LOWEST to MONITOR. A handler receives the events of its
 * parameter's class and its subclasses, as Paper's shared handler lists do (a handler for
 * EntityDamageEvent also gets EntityDamageByEntityEvent, one for EntityDeathEvent PlayerDeathEvent).
 */
final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority,
                           boolean ignoreCancelled) {}

    private final StandInServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.log(plugin.getName() + " has an invalid EventHandler " + method, null);
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled()));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        // No PluginDisableEvent is fired here, while Paper fires one before it disables the
        // plug-in.
        try {
            if (plugin instanceof JavaPlugin java) java.setEnabled(false);
        } catch (RuntimeException | LinkageError exception) {
            server.log("Error while disabling " + plugin.getName(), exception);
        }
        server.scheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /** Hands the event to every matching handler; a failing handler is logged and skipped. */
    <T extends Event> T fire(T event) {
        List<Handler> matching = handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority))
                .toList();
        for (Handler handler : matching) {
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            if (!handler.plugin().isEnabled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                server.log("Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                server.log("Could not call " + handler.method(), exception);
            }
        }
        return event;
    }
}
