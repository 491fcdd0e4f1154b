package io.github.pongsapat3791.ultrafastpregen.api;

/** The answer to a start or resume: the status of the run it started, or null with the reason it was refused. */
public record StartResult(boolean started, String message, PregenStatus status) {
    public static StartResult refused(String message) {
        return new StartResult(false, message, null);
    }

    public static StartResult started(String message, PregenStatus status) {
        return new StartResult(true, message, status);
    }
}
