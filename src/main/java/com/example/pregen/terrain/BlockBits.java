package com.example.pregen.terrain;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.mixin.LevelChunkSectionAccessor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.GlobalPalette;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LinearPalette;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.SingleValuePalette;

/**
 * Writes 4-bit palette indices straight into a section's packed storage instead of setting blocks
 * one by one. Each bulk path first makes one real set so the palette holds the state. It then
 * scales that set's change in the non-empty and ticking counts over the other blocks.
 */
public final class BlockBits {

	public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.blockBits", "true"));

	/**
	 * Counts blocks written in bulk by fillAir. REPLACED counts blocks changed by replaceColumn,
	 * and LEFT counts calls that gave up or fell back to per-block sets.
	 */
	public static final LongAdder FILLED = new LongAdder();
	public static final LongAdder REPLACED = new LongAdder();
	public static final LongAdder LEFT = new LongAdder();

	// A 1 in every 4-bit slot of a long.
	private static final long EVERY_NIBBLE = 0x1111111111111111L;
	/**
	 * The default air state.
	 */
	private static final BlockState AIR = Blocks.f_50016_.m_49966_();

	/**
	 * Null when no matching field is found. Then usable() is false and sameContents always returns
	 * false.
	 */
	private static final MethodHandle DATA = dataGetter();

	private BlockBits() {
	}

	/**
	 * The class of the field in PalettedContainer holding its palette and its storage.
	 */
	public static Class<?> dataClass() {
		try {
			for (Field field : PalettedContainer.class.getDeclaredFields()) {
				// Picks the first non-static field whose type implements Data, or null if none
				// does.
				if (!Modifier.isStatic(field.getModifiers()) && Data.class.isAssignableFrom(field.getType())) {
					return field.getType();
				}
			}
			return null;
		} catch (Throwable unavailable) {
			return null;
		}
	}

	private static MethodHandle dataGetter() {
		try {
			for (Field field : PalettedContainer.class.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && Data.class.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					return MethodHandles.lookup().unreflectGetter(field)
							.asType(MethodType.methodType(Data.class, PalettedContainer.class));
				}
			}
			return null;
		} catch (Throwable unavailable) {
			return null;
		}
	}

	private static boolean usable() {
		return enabled && DATA != null && WorldgenCompat.blockBitsAllowed();
	}

	private static Data data(PalettedContainer<BlockState> states) {
		try {
			// invokeExact needs the handle type to be exactly (PalettedContainer)Data, which the
			// asType in dataGetter provides.
			return (Data) DATA.invokeExact(states);
		} catch (Throwable unreadable) {
			return null;
		}
	}

	/**
	 * True if the two block-state containers have the same storage and the same palette entries.
	 * @param first  a block-state container
	 * @param second a block-state container
	 * @return True if the two containers have the same content.
	 */
	public static boolean sameContents(PalettedContainer<BlockState> first, PalettedContainer<BlockState> second) {
		if (DATA == null) {
			return false;
		}
		Data firstData = data(first);
		Data secondData = data(second);
		if (firstData == null || secondData == null) {
			return false;
		}

		BitStorage storageA = firstData.pregen$storage();
		BitStorage storageB = secondData.pregen$storage();
		// Raw longs are only comparable when the storage class, bits per entry and size all match.
		if (storageA.getClass() != storageB.getClass()
				|| storageA.m_144604_() != storageB.m_144604_()
				|| storageA.m_13521_() != storageB.m_13521_()) {
			return false;
		}

		Palette<?> paletteA = firstData.pregen$palette();
		Palette<?> paletteB = secondData.pregen$palette();
		if (paletteA.getClass() != paletteB.getClass()) {
			return false;
		}

		if (!Arrays.equals(storageA.m_13513_(), storageB.m_13513_())) {
			return false;
		}

		// Global palette ids are the same for every container, so equal raw longs already mean
		// equal states.
		if (paletteA.getClass() == GlobalPalette.class) {
			return true;
		}

		int ids = paletteA.m_62680_();
		// The second palette may hold more entries than the first. Only the ids the first can use
		// are compared, so extra entries in the second are ignored.
		if (ids > paletteB.m_62680_()) {
			return false;
		}

		for (int id = 0; id < ids; id++) {
			if (paletteA.m_5795_(id) != paletteB.m_5795_(id)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * @param data The data in the container.
	 * @return The raw longs if this is a linear palette over a 4-bit simple storage of 4096 entries; otherwise null.
	 */
	private static long[] nibbles(Data data) {
		// Only a linear palette over 4-bit simple storage is handled. 4096 entries of 4 bits fill
		// 256 longs, each holding one row of 16 x values, indexed by y << 4 | z.
		if (data == null || data.pregen$palette().getClass() != LinearPalette.class) {
			return null;
		}
		BitStorage storage = data.pregen$storage();
		if (storage.getClass() != SimpleBitStorage.class
				|| storage.m_144604_() != 4
				|| storage.m_13521_() != 16 * 16 * 16) {
			return null;
		}
		return storage.m_13513_();
	}

	/**
	 * @param palette The palette of a container.
	 * @param state   The state to look up.
	 * @return The id of the state in the palette, otherwise -1. This always returns the last matching id.
	 */
	private static int idOf(Palette<?> palette, BlockState state) {
		// Searches from the top, so a state present twice yields its last id.
		for (int id = palette.m_62680_() - 1; id >= 0; id--) {
			if (palette.m_5795_(id) == state) {
				return id;
			}
		}
		return -1;
	}

	/**
	 * Fill a box that is all air with a state.
	 * @param section  a section
	 * @param x0       where in the section to start
	 * @param y0       where in the section to start
	 * @param z0       where in the section to start
	 * @param width    the width of the box along x and z.
	 * @param height   the height of the box.
	 * @param state    the state to set in this section.
	 * @return         True if the box was filled
	 */
	public static boolean fillAir(LevelChunkSection section, int x0, int y0, int z0, int width, int height, BlockState state) {
		// States with a fluid are refused, as is any box reaching outside 0..16 on any axis.
		if (!usable() || state == AIR || !state.m_60819_().m_76178_()
				|| width <= 0 || height <= 0
				|| x0 < 0 || z0 < 0 || y0 < 0
				|| x0 + width > 16 || z0 + width > 16 || y0 + height > 16) {
			return false;
		}

		PalettedContainer<BlockState> states = section.m_63019_();
		Data data = data(states);
		if (data == null) {
			return false;
		}

		// Covers nibbles x0 to x0+width-1; width 4 at x0 2 gives 0xFFFF << 8 = 0xFFFF00. Width 16
		// is handled apart because a Java long shift by 64 acts as a shift by 0.
		long boxMask = (width == 16 ? -1L : (1L << (4 * width)) - 1) << (4 * x0);
		Palette<?> palette = data.pregen$palette();
		// A single-value palette holding only air means the whole box is air.
		if (palette.getClass() == SingleValuePalette.class) {
			if (palette.m_62680_() != 1 || palette.m_5795_(0) != AIR) {
				return false;
			}
		} else {
			long[] raw = nibbles(data);
			// Any other palette or storage shape, or air missing from the palette, ends here with
			// LEFT counted.
			int air = raw == null ? -1 : idOf(palette, AIR);
			if (air < 0) {
				LEFT.increment();
				return false;
			}
			// Multiplying by EVERY_NIBBLE copies the id into all 16 nibbles; id 3 gives
			// 0x3333333333333333 before masking.
			long airBits = (air * EVERY_NIBBLE) & boxMask;
			for (int y = y0; y < y0 + height; y++) {
				for (int z = z0; z < z0 + width; z++) {
					if ((raw[y << 4 | z] & boxMask) != airBits) {
						LEFT.increment();
						return false;
					}
				}
			}
		}

		LevelChunkSectionAccessor counts = (LevelChunkSectionAccessor) section;
		// Counts are read before the real set, so their difference is the effect of one block.
		short blocks = counts.pregen$getNonEmptyBlockCount();
		short ticking = counts.pregen$getTickingBlockCount();
		// One real set at the box's first corner adds the state to the palette, which may resize
		// or replace the storage.
		section.m_62991_(x0, y0, z0, state, false);
		int others = width * width * height - 1;

		// Read again because that set may have swapped in a new palette and storage.
		data = data(states);
		long[] raw = nibbles(data);
		int id = raw == null ? -1 : idOf(data.pregen$palette(), state);
		// If the storage is no longer 4-bit linear, or the state has no id, the rest of the box is
		// set block by block. The call still returns true.
		if (id < 0) {
			for (int y = y0; y < y0 + height; y++) {
				for (int z = z0; z < z0 + width; z++) {
					for (int x = x0; x < x0 + width; x++) {
						if (x != x0 || y != y0 || z != z0) {
							section.m_62991_(x, y, z, state, false);
						}
					}
				}
			}
			LEFT.increment();
			return true;
		}

		long stateBits = (id * EVERY_NIBBLE) & boxMask;
		for (int y = y0; y < y0 + height; y++) {
			for (int z = z0; z < z0 + width; z++) {
				int at = y << 4 | z;
				// Also rewrites the corner already set, with the same id.
				raw[at] = (raw[at] & ~boxMask) | stateBits;
			}
		}
		// Scales the one-block delta over the other blocks: a 4×4×2 box has 31 others, so a delta
		// of 1 adds 31. The sum is cast to short.
		counts.pregen$setNonEmptyBlockCount((short) (counts.pregen$getNonEmptyBlockCount()
				+ (counts.pregen$getNonEmptyBlockCount() - blocks) * others));
		counts.pregen$setTickingBlockCount((short) (counts.pregen$getTickingBlockCount()
				+ (counts.pregen$getTickingBlockCount() - ticking) * others));
		FILLED.add(others + 1);
		return true;
	}

	/**
	 * Convert every `from` into `to` in the column at `x`, `z` from `minY` up to `maxY`, both inclusive.
	 * @param section  a section
	 * @param x        x in the section
	 * @param z        z in the section
	 * @param minY     lowest y in the section to check
	 * @param maxY     highest y in the section to check
	 * @param from     the state replaced.
	 * @param to       the state added.
	 * @return         the number of blocks replaced, or -1 if nothing was done here
	 */
	public static int replaceColumn(LevelChunkSection section, int x, int z, int minY, int maxY, BlockState from, BlockState to) {
		// Returns -1 without touching the section when the feature is off, from equals to, or
		// either state has a fluid.
		if (!usable() || from == to || !from.m_60819_().m_76178_() || !to.m_60819_().m_76178_()) {
			return -1;
		}

		PalettedContainer<BlockState> states = section.m_63019_();
		Data data = data(states);
		long[] raw = nibbles(data);
		if (raw == null) {
			LEFT.increment();
			return -1;
		}
		int fromId = idOf(data.pregen$palette(), from);
		if (fromId < 0) {
			// A state missing from the palette cannot occur in the column, so nothing is replaced.
			return 0;
		}

		// Column x's index sits in bits 4x to 4x+3 of each row long.
		int shift = x << 2;
		int first = -1;
		// Finds the lowest matching block; only that one is changed with a real set.
		for (int y = minY; y <= maxY; y++) {
			if ((int) ((raw[y << 4 | z] >>> shift) & 15) == fromId) {
				first = y;
				break;
			}
		}
		if (first < 0) {
			return 0;
		}

		LevelChunkSectionAccessor counts = (LevelChunkSectionAccessor) section;
		short blocks = counts.pregen$getNonEmptyBlockCount();
		short ticking = counts.pregen$getTickingBlockCount();
		section.m_62991_(x, first, z, to, false);
		int blocksEach = counts.pregen$getNonEmptyBlockCount() - blocks;
		int tickingEach = counts.pregen$getTickingBlockCount() - ticking;

		data = data(states);
		raw = nibbles(data);
		int toId = raw == null ? -1 : idOf(data.pregen$palette(), to);
		// Both ids are looked up again because the set may have rebuilt the palette.
		fromId = raw == null ? -1 : idOf(data.pregen$palette(), from);
		int changed = 1;
		// The fallback checks and sets each remaining block one by one; the returned count
		// includes the first.
		if (toId < 0 || fromId < 0) {
			for (int y = first + 1; y <= maxY; y++) {
				if (section.m_62982_(x, y, z) == from) {
					section.m_62991_(x, y, z, to, false);
					changed++;
				}
			}
			LEFT.increment();
			return changed;
		}

		// Each long holds one row of 16 x values, 4 bits each; clear this column's nibble.
		long clear = ~(15L << shift);
		long toBits = (long) toId << shift;
		for (int y = first + 1; y <= maxY; y++) {
			int at = y << 4 | z;
			long row = raw[at];
			if ((int) ((row >>> shift) & 15) == fromId) {
				raw[at] = (row & clear) | toBits;
				changed++;
			}
		}
		// Only the changed - 1 bulk-written blocks still need their count change; the real set
		// already counted the first.
		if (changed > 1) {
			counts.pregen$setNonEmptyBlockCount((short) (counts.pregen$getNonEmptyBlockCount()
					+ blocksEach * (changed - 1)));
			counts.pregen$setTickingBlockCount((short) (counts.pregen$getTickingBlockCount()
					+ tickingEach * (changed - 1)));
		}
		REPLACED.add(changed);
		return changed;
	}

	public interface Data {
		BitStorage pregen$storage();

		Palette<?> pregen$palette();
	}
}
