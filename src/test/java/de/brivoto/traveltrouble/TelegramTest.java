package de.brivoto.traveltrouble;

import static org.junit.Assert.*;

import de.brivoto.traveltrouble.stubs.TelegramStub;

import java.io.File;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelegramTest {

  /**
   * A JSON member, without braces, that is spliced into each args object.
   */
  static final String BOT = "\"token\":\"123456:AAH-reisekasse\"";

  @Test
  public void setupListsTheBotAndItsChatsAndSendsMessages() throws Exception {
    Page p = Page.launch();
    assertEquals("@reisekasse_bot", p.call("tgMe", "{" + BOT + "}").getString(2));
    JSONArray chats = new JSONArray(p.call("tgChats", "{" + BOT + "}").getString(2));
    assertEquals("[{\"id\":\"-100200300\",\"title\":\"Reisegruppe Lissabon\",\"type\":\"supergroup\"},"
        + "{\"id\":\"4711\",\"title\":\"Anna Berger\",\"type\":\"private\"}]", chats.toString());
    // The chat id is padded with spaces and is still expected to be accepted, and the HTML markup
    // reaches Telegram unchanged.
    assertEquals("ok", p.call("tgSend", "{" + BOT + ",\"chatId\":\" 4711 \",\"text\":\"Hallo <b>Anna</b>\"}").getString(2));
    List<JSONObject> got = TelegramStub.received();
    assertEquals("Hallo <b>Anna</b>", got.get(got.size() - 1).getString("text"));
  }

  @Test
  public void postSendsTheReportWithItsPdf() throws Exception {
    Page p = Page.launch();
    String args = "{" + BOT + ",\"chatId\":\"-100200300\",\"text\":\"Abrechnung\",\"footer\":\"Lissabon 2026\","
        + "\"pdfName\":\"Lissabon.pdf\",\"pdf\":[{\"k\":\"h1\",\"t\":\"Reise nach Lissabon\"},{\"c\":[\"Hotel\",\"420,00 €\"]}]}";
    assertEquals("ok", p.call("tgPost", args).getString(2));
    List<JSONObject> got = TelegramStub.received();
    // A post arrives as two messages: the text first and then the PDF document last.
    assertEquals("Abrechnung", got.get(got.size() - 2).getString("text"));
    assertEquals("Lissabon.pdf", got.get(got.size() - 1).getString("file_name"));
    // The generated PDF is read back from target/telegram to check its title, its footer and its
    // page label.
    String text = new PDFTextStripper().getText(Loader.loadPDF(new File("target/telegram/Lissabon.pdf")));
    assertTrue(text, text.contains("Reise nach Lissabon") && text.contains("Lissabon 2026") && text.contains("Seite 1"));
  }

  @Test
  public void telegramFailuresComeBackInGerman() throws Exception {
    Page p = Page.launch();
    int before = TelegramStub.received().size();
    String[][] cases = {
        {"tgMe", "{\"token\":\"1:falsch\"}", "Bot-Token ist ungültig."},
        {"tgMe", "{\"token\":\" \"}", "Kein Bot-Token hinterlegt."},
        {"tgSend", "{" + BOT + ",\"text\":\"x\"}", "Keine Chat-ID hinterlegt."},
        {"tgPost", "{" + BOT + ",\"chatId\":\"999\",\"text\":\"x\",\"pdf\":[]}",
            "Chat nicht gefunden. Schreib dem Bot /start bzw. füge ihn zur Gruppe hinzu."},
        {"tgSend", "{" + BOT + ",\"chatId\":\"4711\",\"text\":\"\"}", "Telegram: Bad Request: message text is empty"},
    };
    for (String[] c : cases) {
      JSONArray r = p.call(c[0], c[1]);
      assertFalse(r.getBoolean(1));
      assertEquals(c[2], r.getString(2));
    }
    assertEquals(before, TelegramStub.received().size());
  }

  @Test
  public void ratesFallBackToTheNextProvider() throws Exception {
    Page p = Page.launch();
    String day = "{\"base\":\"USD\",\"date\":\"2026-12-14\"}";
    try {
      // First no host is down, then the first frankfurter host is down, so the second one must
      // answer with the same USD rates.
      for (String down : new String[]{"", "api.frankfurter.app"}) {
        System.setProperty("stubs.down", down);
        JSONObject r = new JSONObject(p.call("rates", day).getString(2));
        assertEquals("USD", r.getString("base"));
        assertEquals("2026-12-14", r.getString("date"));
        assertEquals(0.95129, r.getJSONObject("rates").getDouble("EUR"), 1e-9);
      }
      // Here api.frankfurter.app is still down, so the 404 comes from api.frankfurter.dev, whose
      // stub knows no XXX currency.
      assertEquals("HTTP 404", p.call("rates", "{\"base\":\"XXX\"}").getString(2));
      System.setProperty("stubs.down", "api.frankfurter.app,api.frankfurter.dev");
      assertEquals("HTTP 503", p.call("rates", day).getString(2));
      // With "heute" the answer is expected from open.er-api.com; its stub serves only latest
      // rates and reports the newest table date in RFC 1123 form as the date.
      JSONObject latest = new JSONObject(p.call("rates", "{\"base\":\"GBP\",\"date\":\"heute\"}").getString(2));
      assertEquals("GBP", latest.getString("base"));
      assertEquals("Tue, 15 Dec 2026 00:00:00 GMT", latest.getString("date"));
      assertEquals(1.19990, latest.getJSONObject("rates").getDouble("EUR"), 1e-9);
    } finally {
      System.clearProperty("stubs.down");
    }
  }
}
