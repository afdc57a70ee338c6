package ru.torrario.util.io.http;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Serve static data using the HttpServer. 
 * This program serves static data from the shared folder.
 * The class {@code SimpleHttpServer} can start and stop server with help {@code HttpServer} object
 */
public class SimpleHttpServer {

    public static final String SERVER_PORT          = "simplehttpserver.port";
    public static final String SERVER_DEFAULT_PAGE  = "simplehttpserver.defaultpage";
    public static final String SERVER_ROOT          = "simplehttpserver.sharedfolder";             
    public static final String DEFAULT_WEB_ROOT = "www";
    public static final String DEFAULT_DEFAULT_FILE_NAME = "index.html";
    public static final int DEFAULT_PORT = 80;
    private int port;
    private Properties config;
    private HttpServer httpServer;

    public SimpleHttpServer(Properties config) {
        this.config = config;
        if (config != null){
            // A non-numeric port value throws NumberFormatException here, not at start.
            this.port = Integer.parseInt(config.getProperty(SERVER_PORT, String.valueOf(DEFAULT_PORT)));
        } else {
            this.port = DEFAULT_PORT;
        }
    }

    /**
     * Останавливает сервер
     */
    public void stop() {
        // start must have run first, because httpServer is only assigned there. A delay of 0 stops
        // at once without waiting for exchanges in progress.
        httpServer.stop(0);
        System.out.println("HTTPServer is stopped");
    }

    /**
     * Запускает сервер на заданном номере порта
     */
    public void start() throws IOException {
        InetSocketAddress address = new InetSocketAddress(port);
        // A backlog of 0 lets the system choose its default queue length.
        httpServer = HttpServer.create(address, 0);
        // The root context matches every request path, so all requests go to this one handler.
        httpServer.createContext("/", new SimpleHttpHandler(config));
        // A cached pool runs each exchange on a pooled thread and has no upper limit on threads.
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.start();
        System.out.println("HTTPServer is listening on port " + port);
    }
}
