// Stand-in for Minecraft 1.20.1's ColumnPosArgument: two whole block coordinates "x z".
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ColumnPos;

public final class ColumnPosArgument implements ArgumentType<ColumnPos> {
    /** columnPos */
    public static ColumnPosArgument m_118989_() {
        return new ColumnPosArgument();
    }

    /** getColumnPos */
    public static ColumnPos m_118992_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ColumnPos.class);
    }

    @Override
    public ColumnPos parse(StringReader reader) throws CommandSyntaxException {
        // This stub reads only plain integers, while Minecraft also accepts relative ~ coordinates
        // and resolves them against the source's position.
        int x = reader.readInt();
        if (!reader.canRead() || reader.peek() != ' ') {
            throw new CommandSyntaxException("Incomplete (expected 2 coordinates)");
        }
        reader.skip();
        return new ColumnPos(x, reader.readInt());
    }
}
