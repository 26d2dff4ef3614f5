// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package standin;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

/** The server console: holds every permission; log lines and messages go to stdout, colours stripped. */
public class Console implements CommandSender {
    /** Every line printed so far, for tests to read. */
    public static final List<String> LINES = new CopyOnWriteArrayList<>();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private static final Handler HANDLER = new Handler() {
        @Override
        public void publish(LogRecord r) {
            String prefix = r.getLoggerName().isEmpty() ? "" : "[" + r.getLoggerName() + "] ";
            print("[" + LocalTime.now().format(TIME) + " " + r.getLevel() + "]: " + prefix + r.getMessage());
            if (r.getThrown() != null) {
                java.io.StringWriter trace = new java.io.StringWriter();
                r.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                print(trace.toString().stripTrailing());
            }
        }

        @Override public void flush() { }
        @Override public void close() { }
    };

    public static final Logger LOG = logger("");

    /** A logger that prints through the console, named in each line. */
    public static Logger logger(String name) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.addHandler(HANDLER);
        logger.setLevel(Level.ALL);
        return logger;
    }

    /** Drops '§' colour codes (and '&' ones left untranslated are kept as typed). */
    public static String strip(String message) { return message.replaceAll("§[0-9a-fk-orA-FK-OR]", ""); }

    static void print(String line) {
        String plain = strip(line);
        LINES.add(plain);
        System.out.println(plain);
    }

    @Override public void sendMessage(String message) { print(message); }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public String getName() { return "CONSOLE"; }
}
