// Stand-in for net.minecraftforge.common.capabilities.CapabilityToken: names a capability by the
// type argument of an anonymous subclass, `new CapabilityToken<>(){}`.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    protected final String getType() {
        // Here the name comes from reflection on the generic superclass, while in Forge a class
        // transformer supplies getType at load time.
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType pt)) {
            throw new IllegalStateException("CapabilityToken must be created as an anonymous subclass with a type argument");
        }
        Type arg = pt.getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType inner) {
            arg = inner.getRawType();
        }
        return arg instanceof Class<?> c ? c.getName().replace('.', '/') : arg.getTypeName();
    }

    @Override
    public String toString() {
        return "CapabilityToken[" + getType() + "]";
    }
}
