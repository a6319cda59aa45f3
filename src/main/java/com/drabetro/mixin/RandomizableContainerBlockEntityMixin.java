/*
 * Reports slot changes on RandomizableContainerBlockEntity's own setItem, removeItem and
 * removeItemNoUpdate. A mixin on the parent class does not reach these methods, because an
 * injection only changes the method in the class that declares it.
 */
package com.drabetro.mixin;

import com.drabetro.rollback.RollbackManager;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RandomizableContainerBlockEntity.class)
public class RandomizableContainerBlockEntityMixin {
    /**
     * Runs before the slot changes. This class has no clearContent hook.
     */
    @Inject(method = "setItem", at = @At("HEAD"))
    private void returnByDeath$recordSetItem(int slot, ItemStack stack, CallbackInfo ci) {
        returnByDeath$recordBlockEntity();
    }

    @Inject(method = "removeItem", at = @At("HEAD"))
    private void returnByDeath$recordRemoveItem(int slot, int amount, CallbackInfoReturnable<ItemStack> cir) {
        returnByDeath$recordBlockEntity();
    }

    @Inject(method = "removeItemNoUpdate", at = @At("HEAD"))
    private void returnByDeath$recordRemoveItemNoUpdate(int slot, CallbackInfoReturnable<ItemStack> cir) {
        returnByDeath$recordBlockEntity();
    }

    /**
     * Uses the same cast through Object as the parent-class mixin to reach the real block entity.
     */
    private void returnByDeath$recordBlockEntity() {
        RollbackManager.recordBlockEntityChange((BlockEntity) (Object) this);
    }
}
