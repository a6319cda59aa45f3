// Stand-in for Minecraft's DataFixTypes: the stand-in runs no data fixers.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
