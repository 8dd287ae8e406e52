// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.ModifyConstant (only the members MC³ uses).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ModifyConstant {
    String[] method();

    Constant[] constant() default {};

    boolean remap() default true;

    int require() default -1;

    int expect() default 1;
}
