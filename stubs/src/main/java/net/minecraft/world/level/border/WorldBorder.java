// Stand-in for Minecraft's WorldBorder: centre, size (with a size change in progress), damage and warnings.
package net.minecraft.world.level.border;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = Settings.DEFAULT.size();
    private double lerpTarget = size;
    private long lerpTime;
    private long lerpStartTime;
    private double damagePerBlock = Settings.DEFAULT.damagePerBlock();
    private double safeZone = Settings.DEFAULT.safeZone();
    private int warningBlocks = Settings.DEFAULT.warningBlocks();
    private int warningTime = Settings.DEFAULT.warningTime();
    private int absoluteMaxSize = 29_999_984;

    /**
     * The setters here only store values; Minecraft's border also tells its registered listeners
     * of each change.
     */
    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
        this.lerpTarget = size;
        this.lerpTime = 0;
    }

    /**
     * Only records the move; nothing here advances size toward lerpTarget, whereas Minecraft's
     * border changes its size over time until it reaches the target.
     */
    public void lerpSizeBetween(double from, double to, long time, long gameTime) {
        size = from;
        lerpTarget = to;
        lerpTime = time;
        lerpStartTime = gameTime;
    }

    public int getAbsoluteMaxSize() {
        return absoluteMaxSize;
    }

    public void setAbsoluteMaxSize(int absoluteMaxSize) {
        this.absoluteMaxSize = absoluteMaxSize;
    }

    public void setDamagePerBlock(double damagePerBlock) {
        this.damagePerBlock = damagePerBlock;
    }

    public void setSafeZone(double safeZone) {
        this.safeZone = safeZone;
    }

    public void setWarningBlocks(int warningBlocks) {
        this.warningBlocks = warningBlocks;
    }

    public void setWarningTime(int warningTime) {
        this.warningTime = warningTime;
    }

    public record Settings(double centerX, double centerZ, double damagePerBlock, double safeZone, int warningBlocks,
            int warningTime, double size, long lerpTime, double lerpTarget) {
        public static final Settings DEFAULT = new Settings(0, 0, 0.2, 5, 5, 15, 59_999_968, 0, 59_999_968);
        public static final Codec<Settings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.DOUBLE.fieldOf("center_x").forGetter(Settings::centerX),
                Codec.DOUBLE.fieldOf("center_z").forGetter(Settings::centerZ),
                Codec.DOUBLE.fieldOf("damage_per_block").forGetter(Settings::damagePerBlock),
                Codec.DOUBLE.fieldOf("safe_zone").forGetter(Settings::safeZone),
                Codec.INT.fieldOf("warning_blocks").forGetter(Settings::warningBlocks),
                Codec.INT.fieldOf("warning_time").forGetter(Settings::warningTime),
                Codec.DOUBLE.fieldOf("size").forGetter(Settings::size),
                Codec.LONG.fieldOf("lerp_time").forGetter(Settings::lerpTime),
                Codec.DOUBLE.fieldOf("lerp_target").forGetter(Settings::lerpTarget)
        ).apply(instance, Settings::new));

        public Settings(WorldBorder border) {
            this(border.centerX, border.centerZ, border.damagePerBlock, border.safeZone, border.warningBlocks,
                    border.warningTime, border.size, border.lerpTime, border.lerpTarget);
        }
    }
}
