// Stand-in for Minecraft's GameType: the game modes.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /**
     * An unknown name throws here from valueOf; Minecraft's codec gives a decoding error.
     */
    public static final Codec<GameType> CODEC = Codec.STRING.xmap(
            name -> valueOf(name.toUpperCase(Locale.ROOT)), type -> type.name().toLowerCase(Locale.ROOT));
}
