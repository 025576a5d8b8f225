// Stand-in for net.minecraft.client.Options: the key mappings list only.
package net.minecraft.client;

public class Options {
    public KeyMapping[] f_92059_ = new KeyMapping[0]; // keyMappings

    /** Host: appends a mapping to keyMappings, as Forge's RegisterKeyMappingsEvent.register does. */
    public void addKeyMapping(KeyMapping mapping) {
        KeyMapping[] grown = java.util.Arrays.copyOf(this.f_92059_, this.f_92059_.length + 1);
        grown[grown.length - 1] = mapping;
        this.f_92059_ = grown;
    }
}
