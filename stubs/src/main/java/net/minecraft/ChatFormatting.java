// Stand-in for Minecraft's ChatFormatting: chat colours and the bold format.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, WHITE, GOLD, YELLOW, GREEN, AQUA, RED, LIGHT_PURPLE, BOLD
}
