package com.selroren.dsfchgktjigbf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the web hosts that the tracks' URLs name (podcast feeds and their episodes, live
 * stream servers with their SHOUTcast 7.html status page), which can't be had here. An HTTP server
 * on 127.0.0.1 serves the files of one folder by their URL path; every request for example.com,
 * on any port, reaches it through the default ProxySelector. The start command starts it.
 */
public final class WebHosts {
    private static final String HOST = "example.com";

    private final File folder;
    private final HttpServer server;
    private final ProxySelector previous = ProxySelector.getDefault();

    private WebHosts(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return HOST.equals(uri.getHost()) ? Collections.singletonList(proxy)
                        : previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Serves the folder's files for example.com until stop(). */
    public static WebHosts start(File folder) throws IOException {
        return new WebHosts(folder);
    }

    public void stop() {
        ProxySelector.setDefault(previous);
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static String type(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        return name.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream";
    }
}
