package io.github.pongsapat3791.ultrafastpregen.api;

/**
 * A run's figures. progress is a fraction from 0 to 1; remainingMillis is -1 once the run has ended.
 */
public record PregenStatus(PregenRequest request, State state, int totalChunks, int doneChunks, long keptChunks,
                           double progress, double chunksPerSecond, long elapsedMillis, long remainingMillis,
                           String stage) {
    public enum State {
        RUNNING, COMPLETED, FAILED, STOPPED;

        public boolean ended() {
            return this != RUNNING;
        }
    }
}
