// Stand-in for Minecraft 1.20.1's Tag: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    /** The NBT type id (1 byte ... 12 long array). */
    byte getId();

    /** Writes the payload, without type id or name. */
    void write(DataOutput out) throws IOException;

    /** A deep copy. */
    Tag m_6426_();
}
