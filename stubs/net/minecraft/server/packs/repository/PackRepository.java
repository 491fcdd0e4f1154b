// Stand-in for Minecraft 1.20.1's PackRepository: the ids of the selected data packs.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

public final class PackRepository {
    private final List<String> selected;

    public PackRepository(List<String> selected) {
        this.selected = List.copyOf(selected);
    }

    /** getSelectedIds */
    public Collection<String> m_10523_() {
        return selected;
    }
}
