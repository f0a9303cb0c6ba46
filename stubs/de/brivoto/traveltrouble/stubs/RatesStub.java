/*
 * Stand-in for the three exchange-rate services that the bridge's "rates" asks in turn:
 * api.frankfurter.app (/{date}?from=BASE), api.frankfurter.dev (/v1/{date}?base=BASE) and
 * open.er-api.com (/v6/latest/BASE). From the EUR reference rates of rates.json it computes the
 * rates for any base that the table holds, "latest" being its newest date, in each provider's own
 * reply shape; an unknown date or currency gives the provider's error. The system property
 * stubs.down lists hosts that answer 503, so the fallbacks can be run.
 */
package de.brivoto.traveltrouble.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class RatesStub implements HttpHandler {

  static final String[] HOSTS = {"api.frankfurter.app", "api.frankfurter.dev", "open.er-api.com"};

  /** Date -> currency -> units per 1 EUR. */
  private final TreeMap<String, JSONObject> table = new TreeMap<>();

  RatesStub(JSONObject data) throws JSONException {
    for (Iterator<String> it = data.keys(); it.hasNext(); ) {
      String date = it.next();
      table.put(date, data.getJSONObject(date).put("EUR", 1));
    }
  }

  /** Rates for one unit of base on that date, base itself included; null when unknown. */
  private JSONObject rates(String date, String base) throws JSONException {
    JSONObject eur = table.get(date.equals("latest") ? table.lastKey() : date);
    if (eur == null || !eur.has(base)) return null;
    JSONObject out = new JSONObject();
    for (Iterator<String> it = eur.keys(); it.hasNext(); ) {
      String c = it.next();
      out.put(c, Math.round(eur.getDouble(c) / eur.getDouble(base) * 1e5) / 1e5);
    }
    return out;
  }

  @Override
  public void handle(HttpExchange ex) throws IOException {
    try {
      serve(ex);
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  private void serve(HttpExchange ex) throws IOException, JSONException {
    String[] path = ex.getRequestURI().getPath().split("/");
    String query = String.valueOf(ex.getRequestURI().getQuery());
    String host = path[1];
    if (Arrays.asList(System.getProperty("stubs.down", "").split(",")).contains(host)) {
      Stubs.reply(ex, 503, "{\"message\":\"Service Unavailable\"}");
      return;
    }
    if (host.equals("open.er-api.com")) {
      String base = path[path.length - 1];
      JSONObject r = path.length == 5 && path[3].equals("latest") ? rates("latest", base) : null;
      if (r == null) { Stubs.reply(ex, 404, "{\"result\":\"error\",\"error-type\":\"unsupported-code\"}"); return; }
      String updated = LocalDate.parse(table.lastKey()).atStartOfDay(ZoneOffset.UTC)
          .format(DateTimeFormatter.RFC_1123_DATE_TIME);
      Stubs.reply(ex, 200, new JSONObject().put("result", "success").put("base_code", base)
          .put("time_last_update_utc", updated).put("rates", r).toString());
      return;
    }
    // frankfurter: /api.frankfurter.app/{date}?from=B or /api.frankfurter.dev/v1/{date}?base=B
    String date = path[path.length - 1];
    String key = host.equals("api.frankfurter.app") ? "from=" : "base=";
    String base = query.contains(key) ? query.substring(query.indexOf(key) + key.length()).split("&")[0] : "EUR";
    JSONObject r = rates(date, base);
    if (r == null) { Stubs.reply(ex, 404, "{\"message\":\"not found\"}"); return; }
    r.remove(base);
    Stubs.reply(ex, 200, new JSONObject().put("amount", 1.0).put("base", base)
        .put("date", date.equals("latest") ? table.lastKey() : date).put("rates", r).toString());
  }
}
