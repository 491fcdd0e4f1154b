// Stand-in for DataFixerUpper's Either: only what the mod calls.
package com.mojang.datafixers.util;

public final class Either<L, R> {
    private final L left;

    private Either(L left) {
        this.left = left;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value);
    }
}
