/*
 * Stand-in for the Telegram Bot API (https://api.telegram.org/bot<token>/<method>). It holds the
 * bots of telegram.json (token, name, username) and the chats that have written to each bot, and
 * answers getMe, getUpdates, sendMessage and sendDocument from that state, in Telegram's envelope:
 * {"ok":true,"result":...} or {"ok":false,"error_code":...,"description":...}. What is sent to a
 * chat is kept in received(); documents are also written into the folder that the system property
 * stubs.telegram.dir names (default target/telegram).
 */
package de.brivoto.traveltrouble.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TelegramStub implements HttpHandler {

  private static final List<JSONObject> RECEIVED = Collections.synchronizedList(new ArrayList<>());

  private final JSONObject bots;

  TelegramStub(JSONObject data) throws JSONException {
    bots = data.getJSONObject("bots");
  }

  /** What arrived, oldest first: chat_id, the bot's username, text or file name, caption. */
  public static List<JSONObject> received() {
    return new ArrayList<>(RECEIVED);
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    try {
      // /api.telegram.org/bot<token>/<method>
      String[] path = ex.getRequestURI().getPath().split("/");
      JSONObject bot = path.length == 4 && path[2].startsWith("bot") ? bots.optJSONObject(path[2].substring(3)) : null;
      if (bot == null) { fail(ex, 401, "Unauthorized"); return; }
      byte[] body = ex.getRequestBody().readAllBytes();
      String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
      Map<String, byte[]> form = type.startsWith("multipart/form-data") ? multipart(body, type) : new HashMap<>();
      JSONObject params = form.isEmpty() ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
      for (Map.Entry<String, byte[]> e : form.entrySet())
        if (!e.getKey().startsWith("document")) params.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
      JSONArray chats = bot.getJSONArray("chats");
      switch (path[3]) {
        case "getMe":
          ok(ex, new JSONObject().put("id", bot.getLong("id")).put("is_bot", true)
              .put("first_name", bot.getString("name")).put("username", bot.getString("username")));
          return;
        // getUpdates here ignores every parameter except limit and returns one "/start" message
        // per known chat on each call, numbered from 1, whereas Telegram drops the updates that an
        // offset has confirmed.
        case "getUpdates": {
          JSONArray updates = new JSONArray();
          int limit = params.optInt("limit", 100);
          for (int i = 0; i < chats.length() && i < limit; i++)
            updates.put(new JSONObject().put("update_id", i + 1)
                .put("message", new JSONObject().put("message_id", i + 1).put("chat", chats.get(i)).put("text", "/start")));
          ok(ex, updates);
          return;
        }
        case "sendMessage":
        case "sendDocument": {
          JSONObject chat = null;
          for (int i = 0; i < chats.length(); i++)
            if (String.valueOf(chats.getJSONObject(i).get("id")).equals(params.optString("chat_id"))) chat = chats.getJSONObject(i);
          if (chat == null) { fail(ex, 400, "Bad Request: chat not found"); return; }
          JSONObject got = new JSONObject().put("chat_id", params.getString("chat_id")).put("bot", bot.getString("username"));
          if (path[3].equals("sendMessage")) {
            if (params.optString("text").isEmpty()) { fail(ex, 400, "Bad Request: message text is empty"); return; }
            got.put("text", params.getString("text"));
          } else {
            // This stub accepts only an uploaded multipart file as the document; Telegram also
            // takes a file_id or URL string, which this stub drops along with the other document
            // fields and answers with the no-document error.
            byte[] doc = form.get("document");
            String name = form.containsKey("document.filename")
                ? new File(new String(form.get("document.filename"), StandardCharsets.UTF_8)).getName() : null;
            if (doc == null || name == null) { fail(ex, 400, "Bad Request: there is no document in the request"); return; }
            File dir = new File(System.getProperty("stubs.telegram.dir", "target/telegram"));
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(), doc);
            got.put("file_name", name).put("file_size", doc.length).put("caption", params.optString("caption", null));
          }
          RECEIVED.add(got);
          // The result echoes the recorded fields plus chat, not Telegram's Message object, and
          // its message_id counts sends across all bots and chats rather than per chat.
          ok(ex, new JSONObject(got.toString()).put("message_id", RECEIVED.size()).put("chat", chat));
          return;
        }
        default:
          fail(ex, 404, "Not Found");
      }
    } catch (JSONException e) {
      fail(ex, 400, "Bad Request: " + e.getMessage());
    }
  }

  private static void ok(HttpExchange ex, Object result) throws IOException {
    Stubs.reply(ex, 200, "{\"ok\":true,\"result\":" + result + "}");
  }

  private static void fail(HttpExchange ex, int code, String description) throws IOException {
    Stubs.reply(ex, code, "{\"ok\":false,\"error_code\":" + code + ",\"description\":"
        + JSONObject.quote(description) + "}");
  }

  /** The parts of a multipart/form-data body by name; a file's name under NAME.filename. */
  private static Map<String, byte[]> multipart(byte[] body, String type) {
    Map<String, byte[]> parts = new HashMap<>();
    // ISO-8859-1 keeps each byte as one char, so binary parts come back unchanged.
    String all = new String(body, StandardCharsets.ISO_8859_1);
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
    for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
      int head = part.indexOf("\r\n\r\n");
      int name = part.indexOf("name=\"");
      if (head < 0 || name < 0 || name > head || !part.endsWith("\r\n")) continue;
      String key = part.substring(name + 6, part.indexOf('"', name + 6));
      parts.put(key, part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
      int file = part.indexOf("filename=\"");
      if (file >= 0 && file < head)
        parts.put(key + ".filename", part.substring(file + 10, part.indexOf('"', file + 10)).getBytes(StandardCharsets.ISO_8859_1));
    }
    return parts;
  }
}
