// Stand-in for Minecraft's MobEffectInstance: a running effect with duration and amplifier.
package net.minecraft.world.effect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class MobEffectInstance {
    public static final Codec<MobEffectInstance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.xmap(BuiltInRegistries.MOB_EFFECT::getValue, BuiltInRegistries.MOB_EFFECT::getKey).fieldOf("id").forGetter(MobEffectInstance::getEffect),
            Codec.INT.fieldOf("duration").forGetter(MobEffectInstance::getDuration),
            Codec.INT.optionalFieldOf("amplifier", 0).forGetter(MobEffectInstance::getAmplifier),
            Codec.BOOL.optionalFieldOf("ambient", false).forGetter(effect -> effect.ambient),
            Codec.BOOL.optionalFieldOf("show_particles", true).forGetter(effect -> effect.visible),
            Codec.BOOL.optionalFieldOf("show_icon", true).forGetter(effect -> effect.showIcon)
    ).apply(instance, MobEffectInstance::new));

    private final MobEffect effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public MobEffect getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    /**
     * Counts one tick down and says whether the effect has run out.
     */
    public boolean tickDown() {
        // The game's infinite duration of -1 is not kept. It becomes -2 and counts as run out.
        return --duration <= 0;
    }
}
