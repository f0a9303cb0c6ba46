/*
 * Talks to the Telegram Bot HTTP API through HttpURLConnection. base builds every request URL from
 * the bot token. call posts JSON bodies and sendDocument posts multipart form data. Both hand the
 * connection to handle, which reads the reply from the normal or error stream, parses it as JSON
 * and turns an ok:false reply into an exception with a readable message. Unknown hosts and
 * timeouts are also rethrown as plain messages, so callers such as Rescue can show e.getMessage
 * directly. chats builds a de-duplicated chat list from recent updates, and httpGet is a plain GET
 * for any URL.
 */
package de.brivoto.traveltrouble;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Minimaler Telegram-Bot-Client. */
final class Tg {

  private Tg() {}

  private static String base(String token) throws Exception {
    // A null or blank token fails before any connection is opened; surrounding whitespace is
    // trimmed off.
    if (token == null || token.trim().isEmpty()) throw new Exception("Kein Bot-Token hinterlegt.");
    return "https://api.telegram.org/bot" + token.trim() + "/";
  }

  private static JSONObject handle(HttpURLConnection c) throws Exception {
    int code = c.getResponseCode();
    // For codes of 400 and above the body is read from the error stream. If that stream is null,
    // the empty body fails to parse and produces the "unexpected response" message carrying the
    // HTTP code.
    InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
    String body = is == null ? "" : new String(Store.readAll(is), StandardCharsets.UTF_8);
    JSONObject r;
    try { r = new JSONObject(body); } catch (Exception e) {
      throw new Exception("Unerwartete Antwort von Telegram (HTTP " + code + ").");
    }
    // Known descriptions are matched by substring in this order, and the first match wins. Any
    // other failure is passed on with Telegram's own description, or "Fehler" when none is given.
    if (!r.optBoolean("ok", false)) {
      String d = r.optString("description", "Fehler");
      if (code == 401 || (code == 404 && d.contains("Not Found"))) throw new Exception("Bot-Token ist ungültig.");
      if (d.contains("chat not found")) throw new Exception("Chat nicht gefunden. Schreib dem Bot /start bzw. füge ihn zur Gruppe hinzu.");
      if (d.contains("bot was kicked") || d.contains("not a member")) throw new Exception("Der Bot ist nicht (mehr) Mitglied dieser Gruppe.");
      if (d.contains("webhook")) throw new Exception("Für diesen Bot ist ein Webhook aktiv. Bitte in @BotFather entfernen.");
      throw new Exception("Telegram: " + d);
    }
    return r;
  }

  private static HttpURLConnection open(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // The read timeout is four times the connect timeout, which leaves room for slow uploads and
    // slow replies.
    c.setConnectTimeout(15000);
    c.setReadTimeout(60000);
    return c;
  }

  static JSONObject call(String token, String method, JSONObject params) throws Exception {
    try {
      HttpURLConnection c = open(base(token) + method);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      // Without params the body is an empty JSON object, which is how getMe is called.
      byte[] b = (params == null ? "{}" : params.toString()).getBytes(StandardCharsets.UTF_8);
      c.getOutputStream().write(b);
      // Any exception other than an unknown host or a timeout, including those thrown by handle,
      // propagates unchanged.
      return handle(c);
    } catch (UnknownHostException e) {
      throw new Exception("Keine Internetverbindung.");
    } catch (SocketTimeoutException e) {
      throw new Exception("Zeitüberschreitung – Verbindung zu Telegram zu langsam.");
    }
  }

  /** Benutzername des Bots. */
  static String getMe(String token) throws Exception {
    JSONObject r = call(token, "getMe", null);
    // The username is prefixed with "@"; a result without a username yields just "@".
    return "@" + r.getJSONObject("result").optString("username");
  }

  static void sendMessage(String token, String chatId, String text, boolean html) throws Exception {
    if (chatId == null || chatId.trim().isEmpty()) throw new Exception("Keine Chat-ID hinterlegt.");
    JSONObject p = new JSONObject();
    p.put("chat_id", chatId.trim());
    p.put("text", text);
    // parse_mode is set only on request, so plain text is sent literally; link previews are always
    // turned off.
    if (html) p.put("parse_mode", "HTML");
    p.put("disable_web_page_preview", true);
    call(token, "sendMessage", p);
  }

  /** Datei per multipart senden. */
  static void sendDocument(String token, String chatId, String filename, String mime, byte[] data, String caption) throws Exception {
    if (chatId == null || chatId.trim().isEmpty()) throw new Exception("Keine Chat-ID hinterlegt.");
    // The boundary includes System.nanoTime, so each upload gets its own separator string.
    String boundary = "----tt" + System.nanoTime();
    try {
      HttpURLConnection c = open(base(token) + "sendDocument");
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      DataOutputStream os = new DataOutputStream(c.getOutputStream());
      // LinkedHashMap keeps chat_id ahead of caption in the body; a null caption is left out
      // entirely.
      Map<String, String> fields = new LinkedHashMap<>();
      fields.put("chat_id", chatId.trim());
      if (caption != null) fields.put("caption", caption);
      for (Map.Entry<String, String> e : fields.entrySet()) {
        os.write(("--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        os.write(e.getValue().getBytes(StandardCharsets.UTF_8));
        os.write("\r\n".getBytes(StandardCharsets.UTF_8));
      }
      // The file part comes last: its headers, then the raw bytes, then the closing boundary
      // marked with a trailing "--".
      os.write(("--" + boundary + "\r\n" +
          "Content-Disposition: form-data; name=\"document\"; filename=\"" + filename + "\"\r\n" +
          "Content-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      os.write(data);
      os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
      os.flush();
      // The parsed reply is only checked for errors and then discarded.
      handle(c);
    } catch (UnknownHostException e) {
      throw new Exception("Keine Internetverbindung.");
    } catch (SocketTimeoutException e) {
      throw new Exception("Zeitüberschreitung beim Hochladen.");
    }
  }

  /** Letzte Chats, die dem Bot geschrieben haben. */
  static JSONArray chats(String token) throws Exception {
    JSONObject p = new JSONObject();
    // Asks for at most 100 updates, so only chats that appear in those updates are listed.
    p.put("limit", 100);
    JSONObject r = call(token, "getUpdates", p);
    JSONArray res = r.getJSONArray("result");
    Map<String, JSONObject> seen = new LinkedHashMap<>();
    // Walks the result from its last element backwards. Because an id already in seen is skipped,
    // each chat is described by the last update that mentions it, and the output keeps this
    // reverse order.
    for (int i = res.length() - 1; i >= 0; i--) {
      JSONObject u = res.getJSONObject(i);
      String[] keys = {"message", "edited_message", "channel_post", "my_chat_member", "chat_member"};
      for (String k : keys) {
        JSONObject m = u.optJSONObject(k);
        if (m == null || m.optJSONObject("chat") == null) continue;
        JSONObject chat = m.getJSONObject("chat");
        // The id is kept as text, so numeric ids of any size compare and store the same way.
        String id = String.valueOf(chat.opt("id"));
        if (seen.containsKey(id)) continue;
        String name = chat.optString("title", "");
        // The name falls back from title to first and last name, then to "@" plus the username,
        // and finally to "@" plus the id. With only a first name, trim drops the trailing space.
        if (name.isEmpty()) name = (chat.optString("first_name", "") + " " + chat.optString("last_name", "")).trim();
        if (name.isEmpty()) name = "@" + chat.optString("username", id);
        JSONObject e = new JSONObject();
        e.put("id", id);
        e.put("title", name);
        e.put("type", chat.optString("type"));
        seen.put(id, e);
      }
    }
    JSONArray out = new JSONArray();
    for (JSONObject o : seen.values()) out.put(o);
    return out;
  }

  /** Einfacher GET. */
  static String httpGet(String url) throws Exception {
    try {
      HttpURLConnection c = open(url);
      int code = c.getResponseCode();
      // Error codes become an exception holding just the HTTP code; the error body is never read.
      if (code >= 400) throw new Exception("HTTP " + code);
      return new String(Store.readAll(c.getInputStream()), StandardCharsets.UTF_8);
    } catch (UnknownHostException e) {
      throw new Exception("Keine Internetverbindung.");
    }
  }
}
