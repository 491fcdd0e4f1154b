// Stand-in for DataFixerUpper's DataResult: only what the mod calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final Optional<R> result;
    private final String error;

    private DataResult(Optional<R> result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(Optional.of(result), null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        // This stub calls the supplier at once, while DataFixerUpper keeps it and builds the
        // message only when it is read.
        return new DataResult<>(Optional.empty(), message.get());
    }

    public Optional<R> result() {
        return result;
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
        return result.isPresent() ? success(function.apply(result.get())) : new DataResult<>(Optional.empty(), error);
    }

    public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> function) {
        return result.isPresent() ? function.apply(result.get()) : new DataResult<>(Optional.empty(), error);
    }

    @Override
    public String toString() {
        return result.isPresent() ? "DataResult[" + result.get() + "]" : "DataResult.Error[" + error + "]";
    }
}
