// Stand-in for Minecraft's CommandBuildContext: the stand-in's commands need no registry context.
package net.minecraft.commands;

public class CommandBuildContext {
}
