// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable (only the members MC³ uses).
package org.spongepowered.asm.mixin.injection.callback;

/** The handle an injector of a method with a result receives: setting a value returns it early. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable() {
    }

    public CallbackInfoReturnable(R returnValue) {
        this.returnValue = returnValue;
    }

    /**
     * Unlike Mixin, this cancels even when not cancellable.
     */
    public void setReturnValue(R returnValue) {
        this.returnValue = returnValue;
        cancel();
    }

    public R getReturnValue() {
        return returnValue;
    }
}
