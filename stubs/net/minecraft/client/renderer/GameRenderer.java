// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer (only the members MC³ calls).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Renders frames; here it only holds the main camera. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        return mainCamera;
    }
}
