package com.example.pregen;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.link.UfpLink;
import io.github.pongsapat3791.ultrafastpregen.manager.Manager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

/**
 * The mod's pieces as seen by commands and the startup notice. Each piece is switched on or off in the config; a
 * built-in piece stays off while an older mod of the same piece is installed.
 */
public final class Parts {
    /**
     * Each piece names its config key, its title and the id of the older mod that used to deliver it (null for the
     * built-in mod itself).
     */
    public enum Part {
        /** The mod itself: no older mod. */
        UFP("ufp", "Ultra Fast Pregen", null),
        /**
         * For LINK and MANAGER, the config key and the older mod's id are the same string.
         */
        LINK("ufplink", "Ultra Fast Pregen Link", "ufplink"),
        MANAGER("ufpmanager", "Ultra Fast Pregen Manager", "ufpmanager");

        public final String key;
        public final String title;
        /** The id of the older mod delivering the same piece; null = none. */
        final String oldModId;

        Part(String key, String title, String oldModId) {
            this.key = key;
            this.title = title;
            this.oldModId = oldModId;
        }
    }

    /**
     * ufp starts on and the other parts off until start reads the config. The flags are volatile
     * so other threads see toggles from set.
     */
    private static volatile boolean ufp = true;
    private static volatile boolean link;
    private static volatile boolean manager;
    private static volatile boolean started;

    private Parts() {
    }

    /** Whether the pregen core is on. */
    public static boolean ufpOn() {
        return ufp;
    }

    public static boolean on(Part part) {
        return switch (part) {
            case UFP -> ufp;
            case LINK -> link;
            case MANAGER -> manager;
        };
    }

    /** Runs once: reads the config, registers the commands, logs the state of each part and starts the parts. */
    static synchronized void start() {
        // A second call returns at once. started is set before the config load, so a load that
        // throws is not retried.
        if (started) {
            return;
        }
        started = true;

        var config = PreGenConfig.load();
        ufp = config.ufpOn;
        link = config.linkOn;
        manager = config.managerOn;

        // Commands are registered even while their part is off, and the handlers then answer with
        // the reason.
        PregenWorldsImpl.INSTANCE.addCommand(Part.LINK.key, Parts::linkCommand);
        PregenWorldsImpl.INSTANCE.addCommand(Part.MANAGER.key, Parts::managerCommand);

        if (!ufp) {
            PreGenMod.LOGGER.info("[PreGen] {} is off (ufp=off in config/{}). Turn it on with /pregen ufp on.",
                    PreGenMod.NAME, PreGenConfig.FILE_NAME);
        }
        // Each part logs at most one line. An older mod is reported before an off flag, and an off
        // flag before waiting for the core.
        for (Part part : new Part[] { Part.LINK, Part.MANAGER }) {
            String old = oldMod(part);
            if (old != null) {
                PreGenMod.LOGGER.info(
                        "[PreGen] {} is built into {} now, but the older mod \"{}\" ({}) is installed too: the"
                            + " built-in one stays off. Remove that jar to use the built-in one.",
                        part.title, PreGenMod.NAME, part.oldModId, old);
            } else if (!on(part)) {
                PreGenMod.LOGGER.info("[PreGen] {} is off. Turn it on with /pregen {} on ({}).",
                        part.title, part.key, about(part));
            } else if (!ufp) {
                PreGenMod.LOGGER.info("[PreGen] {} is on, and starts when {} is turned on.",
                        part.title, PreGenMod.NAME);
            }
        }
        apply();
    }

    private static String about(Part part) {
        return part == Part.LINK
                ? "pregen on other servers, /ufplink"
                : "a web page to run pregens, /ufpmanager";
    }

    /** The detected old mod for this part, or null: the built-in part yields to it. */
    private static String oldMod(Part part) {
        return part.oldModId == null ? null : PreGenMod.mods.get(part.oldModId);
    }

    /**
     * Brings the live state in line with the flags: the link and the manager start and stop. A part needs Ultra
     * Fast Pregen on and must not be shadowed by an old mod.
     */
    private static void apply() {
        // A part runs only when the core is on, its own flag is on and no older mod is installed.
        boolean wantLink = ufp && link && oldMod(Part.LINK) == null;
        boolean wantManager = ufp && manager && oldMod(Part.MANAGER) == null;
        // Separate try blocks mean a link that fails to start still lets the manager be handled.
        try {
            if (wantLink && !UfpLink.running()) {
                UfpLink.start(PreGenMod.configDirectory, PregenWorldsImpl.INSTANCE.serverRunning());
            } else if (!wantLink && UfpLink.running()) {
                UfpLink.stop();
            }
        } catch (RuntimeException | LinkageError e) {
            // a part that did not start is logged, the other one is still handled
            PreGenMod.LOGGER.warn("[PreGen] {} did not start", Part.LINK.title, e);
        }
        try {
            if (wantManager && !Manager.running()) {
                Path config = PreGenMod.configDirectory.toAbsolutePath();
                Manager.start(new Manager.Layout(
                        Path.of("").toAbsolutePath(),
                        config,
                        config.resolve(PreGenConfig.FILE_NAME),
                        message -> PreGenMod.LOGGER.info("[UFP Manager] {}", message)));
            } else if (!wantManager && Manager.running()) {
                Manager.stop();
            }
        } catch (RuntimeException | LinkageError e) {
            PreGenMod.LOGGER.warn("[PreGen] {} did not start", Part.MANAGER.title, e);
        }
    }

    /** The /pregen command's result for one toggle: success and the chat reply. */
    public record Outcome(boolean done, String message) {
    }

    /**
     * Persists the new state and applies it at once. Refuses to turn a part on while an older mod of it is
     * installed (the answer names what to remove). Turning a part off is always allowed.
     */
    public static synchronized Outcome set(Part part, boolean on) {
        // The older-mod check comes before the config write, so a refused request changes nothing.
        String old = oldMod(part);
        if (on && old != null) {
            return new Outcome(false, "The older mod \"" + part.oldModId + "\" (" + old
                    + ") is installed: remove that jar to use the " + part.title + " built into "
                    + PreGenMod.NAME + ".");
        }
        boolean before = on(part);
        try {
            // The config is written before the flag changes. If the write fails, the flag and the
            // running parts stay as they were.
            PreGenConfig.set(PreGenMod.configDirectory, part.key, on ? "on" : "off");
        } catch (IOException e) {
            return new Outcome(false, "Could not write config/ultrafastpregen.conf: " + e.getMessage());
        }
        switch (part) {
            case UFP -> ufp = on;
            case LINK -> link = on;
            case MANAGER -> manager = on;
        }
        // Turning Ultra Fast Pregen off stops a running task after its current batch.
        String note = "";
        // The note is added only when PregenRuns.stop returns true.
        if (part == Part.UFP && !on && PregenRuns.stop()) {
            note = " The running task stops after its current batch.";
        }
        // apply runs after the flag change, so turning the core off also stops the link and the
        // manager.
        apply();
        // A later note replaces an earlier one. These checks run after apply, so they reflect
        // whether the part actually started.
        if (part != Part.UFP && on && !ufp) {
            note = " It starts when Ultra Fast Pregen is turned on (/pregen ufp on).";
        } else if (part == Part.LINK && on && !UfpLink.running()
                || part == Part.MANAGER && on && !Manager.running()) {
            note = " It did not start: see the server log.";
        } else if (part == Part.MANAGER && on) {
            note = " /ufpmanager gives a login link.";
        } else if (part == Part.LINK && on) {
            note = " /ufplink shows its commands.";
        }
        String state = on ? "on" : "off";
        // The change goes to the log too, not only to chat.
        PreGenMod.LOGGER.info("[PreGen] {} is {} ({}={} in config/{}).",
                part.title, state, part.key, state, PreGenConfig.FILE_NAME);
        // "already" means the stored flag equalled the request. The config is rewritten either
        // way.
        return new Outcome(true, part.title + (before == on ? " is already " : " is now ") + state + "." + note);
    }

    /** Status for bare /pregen, fit for one chat line. */
    public static String describe() {
        StringBuilder text = new StringBuilder();
        for (Part part : Part.values()) {
            if (!text.isEmpty()) {
                text.append(" | ");
            }
            text.append(part.title).append(": ").append(on(part) ? "on" : "off");
            if (part != Part.UFP && on(part)) {
                boolean runs = part == Part.LINK ? UfpLink.running() : Manager.running();
                if (!runs) {
                    // An older mod is named first, then a core that is off, then a plain failure
                    // to start.
                    text.append(oldMod(part) != null ? " (an older mod of it is installed)"
                            : !ufp ? " (waits for Ultra Fast Pregen)" : " (not running)");
                }
            }
        }
        return text.append(". Change with /pregen ufp|ufplink|ufpmanager on|off.").toString();
    }

    /** Runs /ufpmanager while the manager is running; otherwise tells why it is not. */
    private static boolean managerCommand(String arguments, PregenWorlds.CommandReply source) {
        if (Manager.running()) {
            return Manager.command(arguments, source);
        }
        source.fail("[UFP Manager] " + off(Part.MANAGER));
        return false;
    }

    private static boolean linkCommand(String arguments, PregenWorlds.CommandReply source) {
        if (UfpLink.running()) {
            return UfpLink.command(arguments, source);
        }
        source.fail("[UFP Link] " + off(Part.LINK));
        return false;
    }

    private static String off(Part part) {
        String old = oldMod(part);
        if (old != null) {
            return "The older mod \"" + part.oldModId + "\" is installed and did not take this command: "
                    + "remove one of the two.";
        }
        if (!on(part)) {
            return part.title + " is off. Turn it on with /pregen " + part.key + " on.";
        }
        if (!ufp) {
            return "Ultra Fast Pregen is off. Turn it on with /pregen ufp on.";
        }
        return part.title + " did not start: see the server log.";
    }

    /** A toggle value from a command; null for something that is neither side. */
    static Boolean parse(String value) {
        // Trimmed and lower-cased with Locale.ROOT, so " ON " gives TRUE under any default locale.
        String text = value.trim().toLowerCase(Locale.ROOT);
        if (text.equals("on") || text.equals("true")) {
            return Boolean.TRUE;
        }
        if (text.equals("off") || text.equals("false")) {
            return Boolean.FALSE;
        }
        return null;
    }
}
