// Stand-in for EBWizardry's event listener (com.binaris.wizardry.core.event.EventListener).
package com.binaris.wizardry.core.event;

public interface EventListener<T> {
    void onEvent(T event);
}
