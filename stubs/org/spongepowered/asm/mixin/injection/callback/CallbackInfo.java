// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfo (only the members MC³ uses).
package org.spongepowered.asm.mixin.injection.callback;

/** The handle an injector receives: it can cancel the target method. */
public class CallbackInfo {
    private boolean cancelled;

    /**
     * Unlike Mixin's cancel, this never throws when the injection is not cancellable.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
