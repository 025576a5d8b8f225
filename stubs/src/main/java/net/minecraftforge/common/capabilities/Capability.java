// Stand-in for net.minecraftforge.common.capabilities.Capability: a named capability handle.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {
    private final String name;
    boolean registered;

    Capability(String name) {
        this.name = name;
    }

    /** True once RegisterCapabilitiesEvent.register(type) (or Forge itself) registered it. */
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
