// Stand-in for Brigadier's ArgumentType: parses one whitespace-free token into a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Takes a token, not Brigadier's StringReader.
     */
    T parse(String token) throws CommandSyntaxException;
}
