// Stand-in for Brigadier's CommandSyntaxException: a command error whose message is shown to the user.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier has no String-only constructor.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
