// Part of the stand-in for the Paper server and its API (see README): written from SimpleMemory's calls.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import org.bukkit.Server;
import org.bukkit.World;

/**
 * Starts the stand-in server in the working folder: the world "world" with its spawn chunks,
 * plugins/*.jar enabled, a tick every 50 ms, and console lines dispatched as commands until "stop".
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        World world = server.createWorld("world");
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) world.loadChunk(x, z, true);
        server.loadPlugins();
        Console.LOG.info("Done! Type a command, or \"stop\" to stop the server.");

        CountDownLatch stopped = new CountDownLatch(1);
        Thread ticker = new Thread(() -> {
            while (stopped.getCount() > 0) {
                long start = System.currentTimeMillis();
                server.tick(1);
                long sleep = 50 - (System.currentTimeMillis() - start);
                try {
                    if (sleep > 0) Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Server thread");
        ticker.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equalsIgnoreCase("stop")) {
            String command = line.trim();
            if (!command.isEmpty()) server.runOnMain(() -> server.dispatchCommand(server.getConsoleSender(), command));
        }
        CountDownLatch disabled = new CountDownLatch(1);
        server.runOnMain(() -> {
            Console.LOG.info("Stopping the server");
            server.shutdown();
            disabled.countDown();
        });
        disabled.await();
        stopped.countDown();
        ticker.join();
        System.exit(0);
    }
}
