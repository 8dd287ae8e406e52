// Stand-in for Minecraft's net.minecraft.client.Minecraft (only the members MC³ calls).
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.util.thread.BlockableEventLoop;

/** The client: one instance holding the open level, the local player and the integrated server; its
 * main thread's task queue is where received packets are handled. */
public class Minecraft extends BlockableEventLoop<Runnable> {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    /** The integrated server in singleplayer; null otherwise. */
    public IntegratedServer singleplayerServer;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    @Override
    protected Runnable wrapRunnable(Runnable runnable) {
        return runnable;
    }
}
