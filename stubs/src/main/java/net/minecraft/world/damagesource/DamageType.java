// Stand-in for net.minecraft.world.damagesource.DamageType: only what zq_dnd calls.
package net.minecraft.world.damagesource;

// Vanilla is a record (msgId, scaling, exhaustion, effects, deathMessageType); the stand-in keeps msgId and exhaustion.
public class DamageType {
    private final String msgId;
    private final float exhaustion;

    public DamageType(String msgId, float exhaustion) {
        this.msgId = msgId;
        this.exhaustion = exhaustion;
    }

    // msgId (record accessor)
    public String msgId() {
        return msgId;
    }

    @Override
    public String toString() {
        return "DamageType[msgId=" + msgId + ", exhaustion=" + exhaustion + "]";
    }
}
