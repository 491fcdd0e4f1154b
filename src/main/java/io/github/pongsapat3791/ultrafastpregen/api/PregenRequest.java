package io.github.pongsapat3791.ultrafastpregen.api;

/**
 * An area to pregenerate: a square (side 2 × radius) or a circle of the radius in blocks, around the center.
 * A batch size of 0 takes the config's batch_size; keepsExistingChunks skips chunks already stored or loaded.
 */
public record PregenRequest(String dimension, Shape shape, int centerX, int centerZ, int radius,
                            int batchSize, boolean keepsExistingChunks) {
    public enum Shape { SQUARE, CIRCLE }

    /** A circle with the config's batch size, keeping existing chunks. */
    public static PregenRequest circle(String dimension, int centerX, int centerZ, int radius) {
        return new PregenRequest(dimension, Shape.CIRCLE, centerX, centerZ, radius, 0, true);
    }

    /** A square with the config's batch size, keeping existing chunks. */
    public static PregenRequest square(String dimension, int centerX, int centerZ, int radius) {
        return new PregenRequest(dimension, Shape.SQUARE, centerX, centerZ, radius, 0, true);
    }
}
