// Stand-in for Minecraft's PermissionLevel: operator permission levels.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS
}
