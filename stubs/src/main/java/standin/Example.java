// The example run of the stand-in host: starts the mod through the loader on a singleplayer stand-in server and plays a few moments.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        ModLoader.initializeMods();
        Path world = Files.createTempDirectory("rbd-example-world");
        IntegratedServer server = new IntegratedServer(world, "Steve");
        ServerLevel level = server.overworld();
        BlockPos stone = new BlockPos(2, 64, 0);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);

        ServerPlayer steve = new ServerPlayer(server, level, "Steve");
        steve.setPos(0.5, 64, 0.5);
        steve.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 3));
        server.getPlayerList().placeNewPlayer(steve);
        server.getCommands().performPrefixedCommand(steve.createCommandSourceStack(), "/rbd config notify true");
        server.getCommands().performPrefixedCommand(steve.createCommandSourceStack(), "/rbd checkpoint");
        describe(steve, level, stone);

        System.out.println("-- Steve breaks the stone, walks off, drops his diamonds and takes a lethal hit --");
        level.destroyBlock(stone, true);
        steve.setPos(40.5, 70, -12.5);
        steve.getInventory().setItem(0, ItemStack.EMPTY);
        for (int tick = 0; tick < 20; tick++) {
            server.tickServer();
        }
        describe(steve, level, stone);
        steve.hurtServer(level, level.damageSources().generic(), 100.0F);
        server.tickServer();

        System.out.println("-- The next tick --");
        describe(steve, level, stone);
        server.getCommands().performPrefixedCommand(steve.createCommandSourceStack(), "/rbd status");
        server.stopServer();
    }

    private static void describe(ServerPlayer player, ServerLevel level, BlockPos block) {
        System.out.printf("%s stands at %.1f %.1f %.1f with health %.1f and %s in hand; the block at %d %d %d is %s%n",
                player.getScoreboardName(), player.position().x(), player.position().y(), player.position().z(), player.getHealth(),
                player.getInventory().getItem(0), block.getX(), block.getY(), block.getZ(), level.getBlockState(block));
    }
}
