// Stand-in for Voxy's me.cortex.voxy.client.core.rendering.Viewport (only the members MC³ reads).
package me.cortex.voxy.client.core.rendering;

public class Viewport<A> {
    public double cameraY;
}
