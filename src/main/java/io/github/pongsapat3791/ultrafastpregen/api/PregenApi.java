package io.github.pongsapat3791.ultrafastpregen.api;

import java.util.Optional;

/** What another mod can ask of the pregenerator. Get it from {@link UltraFastPregenApi#get()}. */
public interface PregenApi {
    int apiVersion();

    String modVersion();

    /** Starts a run; a refusal says why. Runs started here always generate chunks fully. */
    StartResult start(PregenRequest request);

    /** Continues the last run stored for the dimension. */
    StartResult resume(String dimension);

    /** Asks the running task to end after its current batch; false when nothing runs. */
    boolean stop();

    boolean isRunning();

    /** The running task's figures, empty when none runs. */
    Optional<PregenStatus> status();

    void addListener(PregenListener listener);

    void removeListener(PregenListener listener);

    PregenWorlds worlds();

    void declareCompatibleMixin(String mixinClassName);

    void requireMinecraftTerrain(String modId, String reason);
}
