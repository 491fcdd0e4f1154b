package io.github.pongsapat3791.ultrafastpregen.api;

import java.util.Optional;

/** Where the mod publishes its {@link PregenApi} and other mods get it. */
public final class UltraFastPregenApi {
    private static volatile PregenApi api;

    private UltraFastPregenApi() {
    }

    /** Called by the mod once it is loaded. */
    public static void provide(PregenApi provided) {
        api = provided;
    }

    /** Empty until the mod is loaded. */
    public static Optional<PregenApi> get() {
        return Optional.ofNullable(api);
    }
}
