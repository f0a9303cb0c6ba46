/*
 * Starts the stand-ins for the app's outside servers (TelegramStub, RatesStub) in one small HTTP
 * server on 127.0.0.1, and routes the app's HTTPS calls to it: the system property stubs.address
 * names the server, and while it is set every https://HOST/PATH that the app opens goes to
 * http://ADDRESS/HOST/PATH. No call leaves this machine.
 */
package de.brivoto.traveltrouble.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Stubs {

  private Stubs() {}

  private static HttpServer server;

  /** Starts the stand-ins once and points stubs.address at them; returns the address. */
  public static synchronized String start() throws Exception {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/api.telegram.org/", new TelegramStub(read("telegram.json")));
      RatesStub rates = new RatesStub(read("rates.json"));
      for (String host : RatesStub.HOSTS) server.createContext("/" + host + "/", rates);
      server.start();
      try {
        URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new Route() : null);
      } catch (Error alreadySet) {
        // Once per JVM; a Route from an earlier start reads the property anew on every call.
      }
    }
    // Set on every start: each Robolectric sandbox has its own server and the state it holds.
    System.setProperty("stubs.address", "127.0.0.1:" + server.getAddress().getPort());
    return System.getProperty("stubs.address");
  }

  /** https://HOST/PATH to http://ADDRESS/HOST/PATH, ADDRESS from stubs.address. */
  static final class Route extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL u) throws IOException {
      String address = System.getProperty("stubs.address");
      if (address == null) throw new IOException("stubs.address ist nicht gesetzt: " + u);
      return new URL("http://" + address + "/" + u.getHost() + u.getFile()).openConnection();
    }
  }

  static JSONObject read(String name) throws Exception {
    try (InputStream in = Stubs.class.getResourceAsStream("/" + name)) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  static void reply(HttpExchange ex, int code, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(code, b.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(b);
    }
  }
}
