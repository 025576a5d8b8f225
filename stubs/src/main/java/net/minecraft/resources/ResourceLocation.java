// Stand-in for net.minecraft.resources.ResourceLocation: a validated "namespace:path" id.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    /** "ns:path", or "path" in the minecraft namespace; throws ResourceLocationException when invalid. */
    public ResourceLocation(String location) {
        this(decompose(location, ':'));
    }

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace == null || namespace.isEmpty() ? DEFAULT_NAMESPACE : namespace;
        this.path = path;
        if (!m_135843_(this.namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + this.namespace + ":" + path);
        }
        if (path == null || !m_135841_(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + this.namespace + ":" + path);
        }
    }

    private ResourceLocation(String[] parts) {
        this(parts[0], parts[1]);
    }

    private static String[] decompose(String location, char separator) {
        String[] parts = {DEFAULT_NAMESPACE, location};
        int i = location.indexOf(separator);
        if (i >= 0) {
            parts[1] = location.substring(i + 1);
            if (i >= 1) parts[0] = location.substring(0, i);
        }
        return parts;
    }

    public static ResourceLocation m_135820_(String location) { // tryParse (null when invalid)
        if (location == null) return null;
        try {
            return new ResourceLocation(location);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    public String m_135827_() { return namespace; } // getNamespace

    public String m_135815_() { return path; } // getPath

    public static boolean m_135841_(String path) { // isValidPath
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.')) return false;
        }
        return true;
    }

    public static boolean m_135843_(String namespace) { // isValidNamespace
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.')) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    public int compareTo(ResourceLocation other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }
}
