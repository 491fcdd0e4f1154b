// Stand-in for Minecraft 1.20.1's LevelHeightAccessor: only what the mod calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** getHeight */
    int m_141928_();

    /** getMinBuildHeight */
    int m_141937_();

    /** getMaxBuildHeight */
    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    /** getSectionsCount */
    default int m_151559_() {
        return (m_151558_() - 1 >> 4) - m_151560_() + 1;
    }

    /** getMinSection */
    default int m_151560_() {
        return m_141937_() >> 4;
    }

    /** getSectionIndex of a block y */
    default int getSectionIndex(int blockY) {
        return (blockY >> 4) - m_151560_();
    }

    /** getSectionIndexFromSectionY */
    default int m_151566_(int sectionY) {
        return sectionY - m_151560_();
    }

    /** getSectionYFromSectionIndex */
    default int m_151568_(int index) {
        return index + m_151560_();
    }

    /** create */
    static LevelHeightAccessor m_186487_(int minBuildHeight, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int m_141928_() {
                return height;
            }

            @Override
            public int m_141937_() {
                return minBuildHeight;
            }
        };
    }
}
