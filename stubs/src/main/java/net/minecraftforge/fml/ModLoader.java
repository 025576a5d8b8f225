// Stand-in for net.minecraftforge.fml.ModLoader: the host's mod loader. It finds the one mod on the
// class path (META-INF/mods.toml), constructs its @Mod class, registers its @Mod.EventBusSubscriber
// classes and posts the mod-bus loading events, in Forge's order, into a game folder.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forge's ModLoader is a singleton reached through ModLoader.get() and driven by FML's own
 * startup, while this stub has no instance and does all its work in the static load.
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final String MODS_TOML = "META-INF/mods.toml";
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** The loaded mod: its id, its constructed @Mod instance and its subscriber classes. */
    public record LoadedMod(String modId, Object instance, List<Class<?>> subscribers) {
    }

    private ModLoader() {
    }

    /**
     * Loads the mod found on the class path into gameDir: sets FMLPaths, constructs the @Mod class,
     * registers its event subscribers, then posts RegisterEvent per registry,
     * EntityAttributeModificationEvent (applied to the entity types), RegisterCapabilitiesEvent,
     * loads its configs and posts RegisterKeyMappingsEvent (mappings added to the client options).
     */
    public static LoadedMod load(Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        LOGGER.info("Game folder {}", FMLPaths.GAMEDIR.get());
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ModLoader.class.getClassLoader();
        }
        URL modsToml = findModsToml(loader);
        String modId = readModId(modsToml);
        Path root = classPathEntry(modsToml);
        LOGGER.info("Found mod {} in {}", modId, root);
        ModList.setLoaded(modId, true);

        List<String> modClasses = new ArrayList<>();
        List<String> subscriberClasses = new ArrayList<>();
        scan(root, modClasses, subscriberClasses);

        Class<?> modClass = null;
        for (String name : modClasses) {
            Class<?> c = loadClass(name, loader);
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                modClass = c;
                break;
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No class annotated @Mod(\"" + modId + "\") in " + root);
        }

        ModLoadingContext.get().setActiveModId(modId);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        LOGGER.info("Constructing {}", modClass.getName());
        Object instance = construct(modClass);

        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : subscriberClasses) {
            Class<?> c = loadClass(name, loader);
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId))) {
                continue;
            }
            if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                LOGGER.debug("Skipping {}: not for {}", c.getName(), FMLEnvironment.dist);
                continue;
            }
            IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS;
            LOGGER.info("Registering {} on the {} bus", c.getName(), sub.bus());
            bus.register(c);
            subscribers.add(c);
        }

        LOGGER.info("Posting RegisterEvent for every registry");
        RegisterEvent.postAll(modBus);

        EntityAttributeModificationEvent attributes = new EntityAttributeModificationEvent();
        modBus.post(attributes);
        for (EntityType<?> type : attributes.getTypes()) {
            for (Map.Entry<Attribute, Double> e : attributes.getAdded(type).entrySet()) {
                type.setDefaultAttribute(e.getKey(), e.getValue());
            }
            LOGGER.info("Added {} attribute(s) to entity type {}", attributes.getAdded(type).size(), type);
        }

        LOGGER.info("Posting RegisterCapabilitiesEvent");
        modBus.post(new RegisterCapabilitiesEvent());

        // Every registered config is loaded here, SERVER ones included, whereas Forge loads SERVER
        // configs only when a server starts.
        for (ModConfig config : new ArrayList<>(ModLoadingContext.get().getConfigs())) {
            LOGGER.info("Loading config {} ({})", config.getFileName(), config.getType());
            config.load();
        }

        // The event is posted whatever FMLEnvironment.dist is, whereas Forge fires
        // RegisterKeyMappingsEvent only on the physical client.
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        modBus.post(keys);
        Minecraft minecraft = Minecraft.m_91087_(); // getInstance
        for (KeyMapping mapping : keys.getKeyMappings()) {
            minecraft.f_91066_.addKeyMapping(mapping); // options
            LOGGER.info("Key mapping {}", mapping);
        }
        // No FMLCommonSetupEvent, FMLClientSetupEvent, InterModComms event or FMLLoadCompleteEvent
        // is posted here, though Forge posts these on the mod bus while loading.
        LOGGER.info("Mod {} loaded", modId);
        return new LoadedMod(modId, instance, List.copyOf(subscribers));
    }

    private static URL findModsToml(ClassLoader loader) {
        try {
            Enumeration<URL> found = loader.getResources(MODS_TOML);
            List<URL> all = new ArrayList<>();
            while (found.hasMoreElements()) {
                all.add(found.nextElement());
            }
            if (all.isEmpty()) {
                throw new IllegalStateException("No " + MODS_TOML + " on the class path");
            }
            if (all.size() > 1) {
                LOGGER.warn("Several {} on the class path, loading the first: {}", MODS_TOML, all);
            }
            return all.get(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String readModId(URL modsToml) {
        try (InputStream in = modsToml.openStream()) {
            Config toml = new TomlParser().parse(in);
            List<Config> mods = toml.get("mods");
            if (mods == null || mods.isEmpty() || mods.get(0).get("modId") == null) {
                throw new IllegalStateException("No [[mods]] modId in " + modsToml);
            }
            // Only the first [[mods]] entry is read, whereas Forge loads every mod entry that a
            // mods.toml lists.
            return mods.get(0).get("modId");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The directory or jar holding META-INF/mods.toml. */
    private static Path classPathEntry(URL modsToml) {
        try {
            if ("jar".equals(modsToml.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) modsToml.openConnection();
                return Path.of(connection.getJarFileURL().toURI());
            }
            return Path.of(modsToml.toURI()).getParent().getParent();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads every class file's annotations (ASM, nothing loaded) to find @Mod and subscriber classes. */
    private static void scan(Path root, List<String> modClasses, List<String> subscriberClasses) {
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                        try (InputStream in = Files.newInputStream(file)) {
                            scanClass(in, modClasses, subscriberClasses);
                        }
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            scanClass(in, modClasses, subscriberClasses);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void scanClass(InputStream in, List<String> modClasses, List<String> subscriberClasses) throws IOException {
        ClassReader reader = new ClassReader(in);
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD_DESC.equals(descriptor)) {
                    modClasses.add(name);
                } else if (SUBSCRIBER_DESC.equals(descriptor)) {
                    subscriberClasses.add(name);
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    private static Class<?> loadClass(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Could not load " + name, e);
        }
    }

    private static Object construct(Class<?> modClass) {
        try {
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new IllegalStateException("The constructor of " + modClass.getName() + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + modClass.getName(), e);
        }
    }
}
