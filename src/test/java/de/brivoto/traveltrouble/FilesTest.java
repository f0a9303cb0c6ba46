/*
 * Tests of the file side of the bridge: data.json through Store, PDF export and rendering PDF
 * pages to images, refusal of a locked PDF, the save and pick dialogs with their cancel rules,
 * receipts from the camera, and purging receipts. dialog and answer act as the user at the next
 * system dialog.
 */
package de.brivoto.traveltrouble;

import static de.brivoto.traveltrouble.Page.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

  /** The next system dialog that the app opens (waits for it). */
  static ShadowActivity.IntentForResult dialog(Page p) throws Exception {
    // The dialog may open after call returns, so the helper waits until one is queued.
    Page.until(() -> shadowOf(p.a).peekNextStartedActivityForResult() != null);
    return shadowOf(p.a).getNextStartedActivityForResult();
  }

  /** The next system dialog that the app opens, answered with file f (null: cancelled). */
  static Intent answer(Page p, File f) throws Exception {
    ShadowActivity.IntentForResult ask = dialog(p);
    // Cancel sends no data, and OK sends the file's URI as the result.
    shadowOf(p.a).receiveResult(ask.intent, f == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        f == null ? null : new Intent().setData(Uri.fromFile(f)));
    return ask.intent;
  }

  static BufferedImage image(String dataUrl) throws Exception {
    // Drops the data-URL header up to the first comma and decodes the Base64 JPEG behind it.
    byte[] jpeg = Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1));
    return ImageIO.read(new ByteArrayInputStream(jpeg));
  }

  static File jpeg(File f, int w, int h) throws Exception {
    // A black JPEG of w by h pixels, enough for size checks.
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
    return f;
  }

  @Test
  public void dataIsKeptWithAnAtomicWrite() throws Exception {
    Bridge b = Page.launch().bridge();
    // With nothing saved yet the result is null, and a second save replaces the first.
    assertNull(b.load());
    assertTrue(b.save("{\"trips\":[1]}"));
    assertTrue(b.save("{\"trips\":[2]}"));
    assertEquals("{\"trips\":[2]}", b.load());
    // Store.write goes through a name.tmp file that must be gone afterwards; a directory in its
    // place makes the write fail and return false.
    assertFalse(new File(app().getFilesDir(), "data.json.tmp").exists());
    new File(app().getFilesDir(), "blocked.tmp").mkdirs();
    assertFalse(Store.write(app(), "blocked", "x"));
  }

  @Test
  public void savePdfWritesReadablePagesThatPreviewAsImages() throws Exception {
    Page p = Page.launch();
    JSONArray lines = new JSONArray().put(new JSONObject().put("k", "h1").put("t", "Reise nach Lissabon"));
    // A heading and 45 rows, enough to need a second page.
    for (int i = 1; i <= 45; i++) lines.put(new JSONObject().put("t", "Ausgabe " + i).put("r", i + ",00 €"));
    p.bridge().call("s", "savePdf", new JSONObject().put("lines", lines).put("name", "Lissabon.pdf").toString());
    File out = new File(app().getCacheDir(), "out.pdf");
    Intent ask = answer(p, out);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.getAction());
    assertEquals("Lissabon.pdf", ask.getStringExtra(Intent.EXTRA_TITLE));
    // The result arrives only after the save dialog is answered.
    assertEquals("ok", p.result("s").getString(2));
    String text = new PDFTextStripper().getText(Loader.loadPDF(out));
    for (String s : new String[]{"Reise nach Lissabon", "Ausgabe 1 ", "Ausgabe 45 45,00 €", "TravelTrouble", "Seite 1", "Seite 2"})
      assertTrue(s, text.contains(s));

    String pdf = Base64.getEncoder().encodeToString(Files.readAllBytes(out.toPath()));
    // max 1 renders only the first page, as a JPEG data URL of 1272 by 1800; the pixel at (5,1700)
    // is pure white, and the one at (90,120) has little blue.
    JSONArray pages = new JSONArray(p.call("pdfPages", new JSONObject().put("data", pdf).put("max", 1).toString()).getString(2));
    assertEquals(1, pages.length());
    BufferedImage page = image(pages.getString(0));
    assertEquals(1272, page.getWidth());
    assertEquals(1800, page.getHeight());
    assertEquals(0xffffff, page.getRGB(5, 1700) & 0xffffff);
    assertTrue(Integer.toHexString(page.getRGB(90, 120)), (page.getRGB(90, 120) & 0xff) < 0x80);
  }

  @Test
  public void aPasswordProtectedPdfIsRefused() throws Exception {
    PDDocument doc = new PDDocument();
    doc.addPage(new PDPage());
    // A user password blocks opening, so pdfPages answers with this message.
    doc.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
    File f = new File(app().getCacheDir(), "locked.pdf");
    doc.save(f);
    String pdf = Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
    assertEquals("Die PDF ist passwortgeschützt.", Page.launch().call("pdfPages", "{\"data\":\"" + pdf + "\"}").getString(2));
  }

  @Test
  public void onlyOneSaveIsOpenAndItReplacesTheChosenFile() throws Exception {
    Page p = Page.launch();
    p.bridge().call("a", "saveText", "{\"text\":\"eins\"}");
    dialog(p);
    // A second save while a dialog is open cancels the first call with "Abgebrochen".
    p.bridge().call("b", "saveText", "{\"text\":\"zwei\",\"name\":\"liste.txt\"}");
    assertEquals("Abgebrochen", p.result("a").getString(2));
    File out = new File(app().getCacheDir(), "liste.txt");
    Files.writeString(out.toPath(), "eine alte, längere Liste");
    assertEquals("liste.txt", answer(p, out).getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("ok", p.result("b").getString(2));
    // The old, longer content is gone: the chosen file is replaced, not overwritten in place.
    assertEquals("zwei", Files.readString(out.toPath()));
    // Without a name the dialog still opens, and cancelling it resolves as "Abgebrochen".
    p.bridge().call("c", "saveText", "{}");
    answer(p, null);
    assertEquals("Abgebrochen", p.result("c").getString(2));
  }

  @Test
  public void receiptsComeFromTheFilePickerOrTheCamera() throws Exception {
    Page p = Page.launch();
    p.bridge().call("a", "pick", "{\"max\":1000}");
    // max 1000 scales the 4000 by 3000 photo down to 1000 pixels wide.
    Intent ask = answer(p, jpeg(new File(app().getCacheDir(), "foto.jpg"), 4000, 3000));
    assertEquals("image/*", ask.getType());
    JSONObject r = new JSONObject(p.result("a").getString(2));
    assertEquals("image", r.getString("kind"));
    assertEquals(1000, image(r.getJSONArray("pages").getString(0)).getWidth());

    PDDocument doc = new PDDocument();
    doc.addPage(new PDPage());
    // The .bin name shows that the kind is taken from the content, not the extension.
    File pdf = new File(app().getCacheDir(), "beleg.bin");
    doc.save(pdf);
    p.bridge().call("b", "pick", "{\"pdf\":true}");
    // With pdf set, the picker offers images and PDFs through EXTRA_MIME_TYPES.
    assertEquals("application/pdf", answer(p, pdf).getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[1]);
    r = new JSONObject(p.result("b").getString(2));
    assertEquals("pdf", r.getString("kind"));
    assertEquals(1, r.getJSONArray("pages").length());

    p.bridge().call("c", "pick", "{\"mode\":\"camera\"}");
    ShadowActivity.IntentForResult camera = dialog(p);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    // The camera writes into the URI from CaptureProvider; the result carries no data, since the
    // app already knows that URI.
    Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    try (OutputStream os = app().getContentResolver().openOutputStream(target)) {
      ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", os);
    }
    shadowOf(p.a).receiveResult(camera.intent, Activity.RESULT_OK, null);
    assertEquals(300, image(new JSONObject(p.result("c").getString(2)).getJSONArray("pages").getString(0)).getWidth());
    // The capture file is deleted after it has been read.
    Page.until(() -> !CaptureProvider.file(app()).exists());

    p.bridge().call("d", "pick", "{}");
    dialog(p);
    // Again, a second pick while one is open cancels the first.
    p.bridge().call("e", "pick", "{}");
    assertEquals("Abgebrochen", p.result("d").getString(2));
  }

  @Test
  public void purgeRemovesAllReceipts() throws Exception {
    File dir = new File(app().getFilesDir(), "receipts");
    dir.mkdirs();
    assertTrue(new File(dir, "1.jpg").createNewFile());
    assertEquals("ok", Page.launch().call("purgeReceipts", "{}").getString(2));
    // purgeReceipts removes the receipts directory itself, not just its files.
    assertFalse(dir.exists());
  }
}
