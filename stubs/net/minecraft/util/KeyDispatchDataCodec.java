// Stand-in for Minecraft's net.minecraft.util.KeyDispatchDataCodec (only the members MC³ calls).
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

/** The codec of one type in a type-keyed (dispatch) codec. */
public record KeyDispatchDataCodec<A>(MapCodec<A> codec) {
}
