// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity holding item slots.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity {
    protected BaseContainerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    protected abstract List<ItemStack> getItems();

    public int getContainerSize() {
        return getItems().size();
    }

    public ItemStack getItem(int slot) {
        return getItems().get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        getItems().set(slot, stack);
        setChanged();
    }

    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = getItems().get(slot).split(amount);
        setChanged();
        return removed;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        return getItems().set(slot, ItemStack.EMPTY);
    }

    public void clearContent() {
        getItems().replaceAll(stack -> ItemStack.EMPTY);
    }

    /**
     * Stores every slot in order, empty ones included, under Items; Minecraft writes only
     * non-empty stacks, each tagged with its slot number.
     */
    @Override
    protected void saveAdditional(CompoundTag tag) {
        tag.store("Items", ItemStack.OPTIONAL_CODEC.listOf(), getItems());
    }

    @Override
    protected void loadAdditional(CompoundTag tag) {
        List<ItemStack> saved = tag.read("Items", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        for (int slot = 0; slot < getContainerSize(); slot++) {
            getItems().set(slot, slot < saved.size() ? saved.get(slot) : ItemStack.EMPTY);
        }
    }
}
