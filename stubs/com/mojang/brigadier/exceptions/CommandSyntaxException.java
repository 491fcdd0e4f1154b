// Stand-in for brigadier's CommandSyntaxException: a failed parse or command, with its message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
