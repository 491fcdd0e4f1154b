/*
 * Narrows a structure-terrain Beardifier to the rigid pieces and jigsaw junctions whose boxes,
 * padded by 16 blocks, overlap a given cell. The constructor flattens each item into six ints,
 * pieces before junctions, so item index i maps back to the pieces when below the piece count and
 * to the junctions otherwise. forCell tests the cell against every box, then returns null, the
 * whole Beardifier, or a subset that is built once and reused from a map keyed by the set of
 * matching indices. Three counters tally which of those outcomes occurred.
 */
package com.example.pregen.terrain;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public final class CellBeards {

	public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.cellBeards", "true"));

	public static final LongAdder NONE_NEAR = new LongAdder();
	public static final LongAdder SOME_NEAR = new LongAdder();
	public static final LongAdder ALL_NEAR = new LongAdder();
	/**
	 * Padding added on every side of each item's box, so a cell within this many blocks of an item
	 * on all three axes counts as near.
	 */
	private static final int REACH = 16;

	private final Beardifier whole;

	private final List<Beardifier.Rigid> pieces;

	private final List<JigsawJunction> junctions;

	/**
	 * `Beardifier.Rigid` first then the `JigsawJunction`
	 */
	private final int[] boxes;

	/**
	 * A `BitSet` is never mutated once stored, so it can be used as key in the map.
	 */
	private final Map<BitSet, Beardifier> byItems = new HashMap<>();

	public CellBeards(Beardifier whole, List<Beardifier.Rigid> pieces, List<JigsawJunction> junctions) {
		this.whole = whole;
		this.pieces = pieces;
		this.junctions = junctions;
		// Six ints per item, in the order min x, max x, min y, max y, min z, max z.
		this.boxes = new int[(pieces.size() + junctions.size()) * 6];
		int at = 0;
		for (Beardifier.Rigid rigid : pieces) {
			BoundingBox box = rigid.f_223944_();
			// A piece with no adjustment gets min x MAX_VALUE and max x MIN_VALUE, so the x test
			// in forCell can never pass and the piece is never near; its other four ints stay 0.
			if (rigid.f_223945_() == TerrainAdjustment.NONE) {
				boxes[at] = Integer.MAX_VALUE;
				boxes[at + 1] = Integer.MIN_VALUE;
			} else {
				// The y range spans both the box and its ground level, e.g. min y 64 with offset
				// -3 gives ground 61, so the range starts at 61 - 16 = 45.
				int ground = box.m_162396_() + rigid.f_223946_();
				boxes[at] = box.m_162395_() - REACH;
				boxes[at + 1] = box.m_162399_() + REACH;
				boxes[at + 2] = Math.min(ground, box.m_162396_()) - REACH;
				boxes[at + 3] = Math.max(ground, box.m_162400_()) + REACH;
				boxes[at + 4] = box.m_162398_() - REACH;
				boxes[at + 5] = box.m_162401_() + REACH;
			}
			at += 6;
		}
		// A junction is a single point, so its box is that point padded by REACH in every
		// direction.
		for (JigsawJunction junction : junctions) {
			boxes[at] = junction.m_210252_() - REACH;
			boxes[at + 1] = junction.m_210252_() + REACH;
			boxes[at + 2] = junction.m_210257_()- REACH;
			boxes[at + 3] = junction.m_210257_() + REACH;
			boxes[at + 4] = junction.m_210258_() - REACH;
			boxes[at + 5] = junction.m_210258_() + REACH;
			at += 6;
		}
	}

	/**
	 * @param minX - minimum block x of the cell
	 * @param minY - minimum block y of the cell
	 * @param minZ - minimum block z of the cell
	 * @param width - width of the cell
	 * @param height - height of the cell
	 * @return Beardifier over the items near the cell, or `null` if none is near
	 */
	public Beardifier forCell(int minX, int minY, int minZ, int width, int height) {
		// Inclusive maxima; width serves for both x and z.
		int maxX = minX + width - 1;
		int maxY = minY + height - 1;
		int maxZ = minZ + width - 1;
		int[] boxes = this.boxes;
		int items = boxes.length / 6;
		BitSet near = null;
		int count = 0;
		for (int i = 0; i < items; i++) {
			int at = i * 6;
			// Inclusive overlap test on all three axes, e.g. a cell spanning x 0..3 meets a box
			// starting at x 3 but not one starting at x 4.
			if (maxX >= boxes[at] && minX <= boxes[at + 1]
					&& maxY >= boxes[at + 2] && minY <= boxes[at + 3]
					&& maxZ >= boxes[at + 4] && minZ <= boxes[at + 5]) {
				if (near == null) {
					near = new BitSet(items);
				}
				near.set(i);
				count++;
			}
		}
		if (near == null) {
			NONE_NEAR.increment();
			return null;
		}
		// When every item is near, the full Beardifier is returned instead of building an equal
		// subset.
		if (count == items) {
			ALL_NEAR.increment();
			return whole;
		}
		SOME_NEAR.increment();
		// The BitSet built for this call becomes the map key and is not changed afterwards, so
		// equal sets of near items share one Beardifier.
		Beardifier some = byItems.get(near);
		if (some == null) {
			some = over(near);
			byItems.put(near, some);
		}
		return some;
	}

	private Beardifier over(BitSet near) {
		List<Beardifier.Rigid> somePieces = new ArrayList<>();
		List<JigsawJunction> someJunctions = new ArrayList<>();
		int pieceCount = pieces.size();
		// Indices below the piece count are pieces and the rest are junctions offset by that
		// count, matching the order in which the constructor laid out the boxes.
		for (int i = near.nextSetBit(0); i >= 0; i = near.nextSetBit(i + 1)) {
			if (i < pieceCount) {
				somePieces.add(pieces.get(i));
			} else {
				someJunctions.add(junctions.get(i - pieceCount));
			}
		}
		return new Beardifier(new ObjectArrayList<>(somePieces).iterator(),
				new ObjectArrayList<>(someJunctions).iterator());
	}
}
