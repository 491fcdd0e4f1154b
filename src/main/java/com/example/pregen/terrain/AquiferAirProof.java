/*
 * Three hooks: a per-block air check given cell minimums, a flag query, and an end-of-fill call.
 */
package com.example.pregen.terrain;

public interface AquiferAirProof {

	boolean pregen$airAtNonPositiveDensity(int blockX, int y, int blockZ, int minCellX, int minCellZ);

	boolean pregen$fluidByYOnly();

	void pregen$endFill();
}
