// Stand-in for Minecraft's player Inventory: 41 slots (hotbar, main, armour, offhand) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public class Inventory extends SimpleContainer {
    private int selected;

    public Inventory() {
        super(41);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int selected) {
        this.selected = selected;
    }
}
