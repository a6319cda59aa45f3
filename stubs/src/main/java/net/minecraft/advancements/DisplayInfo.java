// Stand-in for Minecraft's DisplayInfo: how an advancement is shown; a hidden one is not announced.
package net.minecraft.advancements;

public class DisplayInfo {
    private final boolean hidden;

    public DisplayInfo(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}
