// Stand-in for Minecraft's ItemEntity: an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    /**
     * Only the stack is saved in this stub; Minecraft also saves age, health and pickup delay, and
     * discards an item entity whose loaded stack is empty.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.store("Item", ItemStack.OPTIONAL_CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        item = tag.read("Item", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
    }
}
