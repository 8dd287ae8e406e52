// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (only the members MC³ calls).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** A player entity: its profile (whose id is the entity's UUID) and its abilities. */
public class Player extends Entity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();

    public Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        this.eyeHeight = 1.62F;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Abilities getAbilities() {
        return abilities;
    }
}
