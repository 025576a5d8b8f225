// Stand-in for net.minecraftforge.client.event.InputEvent: client input events.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    protected InputEvent() {
    }

    /**
     * Posted when the attack (button 0), use (1) or pick-block (2) key mapping fires; canceling
     * stops the action. Host constructor: Forge's hand parameter is left out.
     */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping) {
            this.button = button;
        }

        public boolean isAttack() {
            return button == 0;
        }

        public boolean isUseItem() {
            return button == 1;
        }
    }
}
