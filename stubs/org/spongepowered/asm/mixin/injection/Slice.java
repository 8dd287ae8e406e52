// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.Slice (named by MixinExtras' annotations).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.CLASS)
public @interface Slice {
    String id() default "";
}
