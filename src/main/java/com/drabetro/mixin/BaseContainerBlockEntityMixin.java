/*
 * Hooks the start of the four methods that change a container block entity's slots, so that each
 * change is reported to RollbackManager.recordBlockEntityChange before the contents are altered.
 */
package com.drabetro.mixin;

import com.drabetro.rollback.RollbackManager;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BaseContainerBlockEntity.class)
public class BaseContainerBlockEntityMixin {
    /**
     * A HEAD injection runs before the method body, so the report happens while the old contents
     * are still in place. The callback never cancels, so the original method always runs
     * afterwards.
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

    @Inject(method = "clearContent", at = @At("HEAD"))
    private void returnByDeath$recordClearContent(CallbackInfo ci) {
        returnByDeath$recordBlockEntity();
    }

    /**
     * The cast goes through Object because the mixin class is not a BlockEntity at compile time;
     * at runtime this is the target container.
     */
    private void returnByDeath$recordBlockEntity() {
        RollbackManager.recordBlockEntityChange((BlockEntity) (Object) this);
    }
}
