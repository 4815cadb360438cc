// Stand-in for NeoForge 21.1 (ModLoader): only what LorriDex calls, in its plainest working form.
package net.neoforged.fml;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads mods as NeoForge does, once per run: each mod gets its own mod bus and is constructed
 * with it; its @EventBusSubscriber classes, found under its package, are registered on the bus
 * their bus() names where their value() holds the running dist; then the registry events, the
 * attribute event and, on a client, the renderer event are posted on every mod bus.
 */
public final class ModLoader {
    private ModLoader() { }

    /** What loading left: on a client, each entity type's renderer. */
    public record Loaded(Map<EntityType<?>, EntityRenderer<?>> renderers) { }

    private static Loaded loaded;

    public static synchronized Loaded load(Dist dist, Class<?>... modClasses) {
        // Later calls return the first result and ignore their dist and mod classes.
        if (loaded != null) return loaded;
        List<IEventBus> buses = new ArrayList<>();
        for (Class<?> modClass : modClasses) {
            IEventBus bus = BusBuilder.builder().build();
            buses.add(bus);
            try {
                // Only a constructor taking the bus is used; NeoForge also accepts ones taking the
                // mod container or dist.
                modClass.getConstructor(IEventBus.class).newInstance(bus);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct mod " + modClass.getName(), e);
            }
            String modid = modClass.getAnnotation(Mod.class).value();
            for (Class<?> c : classesUnder(modClass)) {
                EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
                if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modid))) continue;
                if (!Arrays.asList(sub.value()).contains(dist)) continue;
                (sub.bus() == EventBusSubscriber.Bus.MOD ? bus : NeoForge.EVENT_BUS).register(c);
            }
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRIES.values()) postAll(buses, new RegisterEvent(registry));
        postAll(buses, new EntityAttributeCreationEvent());
        Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
        if (dist.isClient()) {
            EntityRenderersEvent.RegisterRenderers event = new EntityRenderersEvent.RegisterRenderers();
            postAll(buses, event);
            EntityRendererProvider.Context context = new EntityRendererProvider.Context();
            event.getProviders().forEach((type, provider) -> renderers.put(type, provider.create(context)));
        }
        loaded = new Loaded(renderers);
        return loaded;
    }

    private static void postAll(List<IEventBus> buses, Event event) {
        for (IEventBus bus : buses) bus.post(event);
    }

    /** The classes in the mod class's package and below it, on disk or in a jar. */
    private static List<Class<?>> classesUnder(Class<?> modClass) {
        String path = modClass.getPackageName().replace('.', '/');
        ClassLoader loader = modClass.getClassLoader();
        List<String> names = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(path))) {
                if (url.getProtocol().equals("jar")) {
                    ((JarURLConnection) url.openConnection()).getJarFile().stream()
                            .map(e -> e.getName()).filter(n -> n.startsWith(path + "/")).forEach(names::add);
                } else {
                    Path root = Path.of(url.toURI()).getParent();
                    for (int i = 0; i < path.split("/").length - 1; i++) root = root.getParent();
                    Path base = root;
                    try (Stream<Path> files = Files.walk(Path.of(url.toURI()))) {
                        files.forEach(f -> names.add(base.relativize(f).toString().replace('\\', '/')));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Failed to scan " + path, e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            // Nested classes are skipped, so a nested subscriber is never registered, unlike
            // NeoForge.
            if (!n.endsWith(".class") || n.contains("$")) continue;
            try {
                classes.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, loader));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return classes;
    }
}
