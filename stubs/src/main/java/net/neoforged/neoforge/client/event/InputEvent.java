// Stand-in for NeoForge's InputEvent (host, not rebuilt): only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Raw input, posted whether or not a screen is open. */
public abstract class InputEvent extends Event {
    /** A key was pressed, repeated or released (GLFW key code and action). */
    public static class Key extends InputEvent {
        private final int key;
        private final int action;

        public Key(int key, int action) {
            this.key = key;
            this.action = action;
        }
    }

    /** The mouse wheel turned; cancelling it keeps the scroll from the game and the screen. */
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() {
            return scrollDeltaY;
        }
    }
}
