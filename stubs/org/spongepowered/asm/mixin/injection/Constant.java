// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.Constant (only the members MC³ uses).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({})
@Retention(RetentionPolicy.CLASS)
public @interface Constant {
    int intValue() default 0;

    long longValue() default 0L;
}
