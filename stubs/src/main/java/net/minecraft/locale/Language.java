// Stand-in for net.minecraft.locale.Language: the en_us translations of every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Language {
    private static final Pattern UNSUPPORTED_FORMAT_PATTERN = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    private static volatile Language instance;
    private final Map<String, String> storage;

    protected Language(Map<String, String> storage) {
        this.storage = storage;
    }

    /**
     * Unlike vanilla, where the client swaps in a new instance when the language is reloaded, this
     * stub builds one table lazily on the first call and never replaces it, so translations stay
     * en_us.
     */
    public static Language m_128107_() { // getInstance
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(loadClassPath(Thread.currentThread().getContextClassLoader()));
                current = instance;
            }
        }
        return current;
    }

    public String m_118919_(String key, String fallback) { // getOrDefault(key, fallback)
        return storage.getOrDefault(key, fallback);
    }

    private static Map<String, String> loadClassPath(ClassLoader loader) {
        if (loader == null) loader = Language.class.getClassLoader();
        Map<String, String> table = new HashMap<>();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            for (URL url : Collections.list(roots)) readRoot(url, table);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return table;
    }

    private static void readRoot(URL url, Map<String, String> table) throws IOException {
        if ("file".equals(url.getProtocol())) {
            try {
                readAssets(Paths.get(url.toURI()), table);
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
        } else if ("jar".equals(url.getProtocol())) {
            String spec = url.toString();
            String jar = spec.substring(0, spec.indexOf("!/"));
            try (FileSystem fs = FileSystems.newFileSystem(java.net.URI.create(jar), Map.of())) {
                readAssets(fs.getPath("/assets"), table);
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                readAssets(FileSystems.getFileSystem(java.net.URI.create(jar)).getPath("/assets"), table);
            }
        }
    }

    private static void readAssets(Path assets, Map<String, String> table) throws IOException {
        if (!Files.isDirectory(assets)) return;
        List<Path> namespaces;
        try (Stream<Path> list = Files.list(assets)) {
            namespaces = list.sorted().toList();
        }
        for (Path ns : namespaces) {
            Path file = ns.resolve("lang").resolve("en_us.json");
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    read(in, table);
                }
            }
        }
    }

    /** Host: reads one lang JSON object into the table (vanilla's Language.loadFromJson). */
    public static void read(InputStream in, Map<String, String> table) {
        JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            String value = UNSUPPORTED_FORMAT_PATTERN.matcher(e.getValue().getAsString()).replaceAll("%$1s");
            table.put(e.getKey(), value);
        }
    }
}
