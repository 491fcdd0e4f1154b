// Stand-in for Minecraft 1.20.1's RegionFileVersion: only what the mod calls (deflate, id 2).
package net.minecraft.world.level.chunk.storage;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class RegionFileVersion {
    /** VERSION_DEFLATE */
    public static final RegionFileVersion f_63744_ = new RegionFileVersion(2);

    private final int id;

    private RegionFileVersion(int id) {
        this.id = id;
    }

    /** The version with this id, or null when the stand-in does not know it. */
    public static RegionFileVersion fromId(int id) {
        return id == f_63744_.id ? f_63744_ : null;
    }

    /** getId */
    public int m_63755_() {
        return id;
    }

    /** wrap: a compressing stream over out. */
    public OutputStream m_63762_(OutputStream out) throws IOException {
        return new BufferedOutputStream(new DeflaterOutputStream(out));
    }

    public InputStream wrap(InputStream in) throws IOException {
        return new InflaterInputStream(in);
    }
}
