/*
 * Turns a JSON array of small layout blocks into the bytes of a multi-page A4 PDF drawn with
 * Android's PdfDocument. build creates a one-shot instance, and its render loop walks the blocks
 * in order. The loop shares three fields between blocks: the open page, its canvas and the
 * vertical cursor y. Before a block draws, it calls need with its height. When the block would
 * cross the bottom margin, need finishes the page with footer and page number and starts a new
 * one. fit shortens text that is too wide, and after the loop the last page is finished and
 * written to memory.
 */
package de.brivoto.traveltrouble;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Erzeugt eine echte PDF-Datei aus einer vereinfachten Dokument-Beschreibung.
 *
 * Erwartet werden kleine Blöcke wie
 *   {k:"h1", t:"…"} · {k:"h2", t:"…"} · {k:"p", t, r (rechtsbündig), b, s, muted} ·
 *   {k:"row",c:[…],w:[…],a:[…],b,s,z} · {k:"hr"} · {k:"gap", h}
 * Gezeichnet wird mit der Android-eigenen {@link PdfDocument}-API.
 */
final class Pdf {

  // A4 in Punkten bei 72 dpi
  private static final int PW = 595;
  private static final int PH = 842;
  /**
   * Page margins in points. Content may run down to PH - MB = 782, while the footer baseline is at
   * PH - 22 = 820, so the larger bottom margin keeps body text clear of the footer.
   */
  private static final int ML = 40, MR = 40, MT = 40, MB = 60;

  private static final int PETROL = Color.rgb(0x0E, 0x5F, 0x6E);
  private static final int INK = Color.rgb(0x17, 0x19, 0x1E);
  private static final int MUTED = Color.rgb(0x5A, 0x60, 0x6B);
  private static final int ZEBRA = Color.rgb(0xF4, 0xF2, 0xED);

  private final String footer;
  /**
   * Render state: y is the cursor in points from the top edge. newPage resets it to MT, and every
   * block moves it down past what it drew.
   */
  private PdfDocument doc;
  private PdfDocument.Page page;
  private Canvas c;
  private float y;
  private int pageNo = 0;

  private Pdf(String footer) {
    this.footer = footer;
  }

  static byte[] build(JSONArray blocks, String footer) throws Exception {
    // A null footer falls back to the app name, so finishPage always has text to draw.
    return new Pdf(footer == null ? "TravelTrouble" : footer).render(blocks);
  }

  private Paint paint(float size, boolean bold, int color) {
    Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
    pt.setTextSize(size);
    pt.setColor(color);
    pt.setTypeface(Typeface.create(Typeface.SANS_SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
    return pt;
  }

  private void newPage() {
    // PdfDocument allows only one open page at a time, so the current page must be finished before
    // the next is started. On the very first call page is still null and nothing is finished.
    if (page != null) finishPage();
    pageNo++;
    // Page numbers start at 1 because pageNo is incremented before the page info is built.
    PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PW, PH, pageNo).create();
    page = doc.startPage(info);
    c = page.getCanvas();
    y = MT;
    // farbiger Streifen am oberen Seitenrand
    Paint band = new Paint();
    band.setColor(PETROL);
    c.drawRect(0, 0, PW, 6, band);
  }

  private void finishPage() {
    Paint f = paint(8f, false, MUTED);
    c.drawText(footer, ML, PH - 22, f);
    String pn = "Seite " + pageNo;
    // The page label is right-aligned by subtracting its measured width, so its right edge sits
    // exactly on the right margin at PW - MR = 555.
    c.drawText(pn, PW - MR - f.measureText(pn), PH - 22, f);
    doc.finishPage(page);
  }

  private void need(float h) {
    // Starts a new page only when the block would end below PH - MB. For example, with y = 770 and
    // h = 18, 788 > 782 breaks the page, while with h = 10 the block still fits.
    if (y + h > PH - MB) newPage();
  }

  /**
   * Returns s unchanged when it fits. Otherwise it returns the longest prefix that fits into maxW
   * minus the ellipsis width, followed by the ellipsis, so the result never exceeds maxW. A null
   * string becomes empty text.
   */
  private String fit(String s, Paint p, float maxW) {
    if (s == null) return "";
    if (p.measureText(s) <= maxW) return s;
    float w = maxW - p.measureText("…");
    int n = p.breakText(s, true, w, null);
    return s.substring(0, Math.max(0, n)) + "…";
  }

  private byte[] render(JSONArray blocks) throws Exception {
    doc = new PdfDocument();
    newPage();
    // The usable width between the margins is 595 - 40 - 40 = 515 points; every block sizes and
    // truncates against it.
    float contentW = PW - ML - MR;

    for (int i = 0; i < blocks.length(); i++) {
      JSONObject b = blocks.getJSONObject(i);
      String k = b.optString("k", "p");

      switch (k) {
        case "h1": {
          Paint pt = paint(22, true, INK);
          // The h1 block reserves 34 points: 22 to move the cursor down to the baseline of the
          // 22-point text, then 10 of spacing below it.
          need(34);
          y += 22;
          c.drawText(fit(b.optString("t"), pt, contentW), ML, y, pt);
          y += 10;
          break;
        }
        case "h2": {
          Paint pt = paint(13, true, PETROL);
          // The h2 block reserves 30 points: 22 down to the baseline and 8 below, matching the two
          // cursor steps that follow.
          need(30);
          y += 22;
          c.drawText(fit(b.optString("t"), pt, contentW), ML, y, pt);
          y += 8;
          break;
        }
        case "gap": {
          // A gap only moves the cursor and never calls need, so it may push y past the bottom
          // margin; the next block's own need call then starts a new page.
          y += (float) b.optDouble("h", 8);
          break;
        }
        case "hr": {
          need(10);
          Paint lp = new Paint();
          lp.setColor(Color.rgb(0xE4, 0xE1, 0xD9));
          lp.setStrokeWidth(1f);
          y += 5;
          c.drawLine(ML, y, PW - MR, y, lp);
          y += 5;
          break;
        }
        case "row": {
          JSONArray cells = b.getJSONArray("c");
          JSONArray widths = b.optJSONArray("w");
          JSONArray aligns = b.optJSONArray("a");
          boolean bold = b.optBoolean("b", false);
          float size = (float) b.optDouble("s", 9.5);
          Paint pt = paint(size, bold, INK);
          float rowH = size + 8f;
          need(rowH);
          // The zebra background is drawn before the cell text so the text stays on top. It spans
          // the full row height and reaches 4 points beyond both margins.
          if (b.optBoolean("z", false)) {
            Paint zp = new Paint();
            zp.setColor(ZEBRA);
            c.drawRect(ML - 4, y, PW - MR + 4, y + rowH, zp);
          }
          float x = ML;
          for (int j = 0; j < cells.length(); j++) {
            // w holds fractions of the content width, used as given. With w = [0.6, 0.2, 0.2] the
            // cells are 309, 103 and 103 points wide. Without w, or for cells past its end, each
            // cell gets an equal share, such as 171.7 points for three cells.
            float w = contentW * (widths != null && j < widths.length()
                ? (float) widths.getDouble(j) : 1f / cells.length());
            // Text is truncated to the cell width minus 6 points, which keeps a gap to the next
            // cell for left-aligned text.
            String text = fit(cells.optString(j), pt, w - 6);
            String align = (aligns != null && j < aligns.length()) ? aligns.getString(j) : "l";
            float tx = x;
            // Right-aligned text ends exactly at the cell's right edge; any other alignment value
            // starts at the cell's left edge. Either way the baseline is y + size + 2, inside the
            // size + 8 row height.
            if ("r".equals(align)) tx = x + w - pt.measureText(text);
            c.drawText(text, tx, y + size + 2, pt);
            x += w;
          }
          y += rowH;
          break;
        }
        // Any unknown kind lands here, and so does a block without k, because k defaults to "p".
        default: { // Textzeile
          boolean muted = b.optBoolean("muted", false);
          Paint pt = paint((float) b.optDouble("s", 10.5), b.optBoolean("b", false),
              muted ? MUTED : INK);
          String text = b.optString("t");
          String right = b.optString("r", "");
          need(18);
          y += 15;
          // When a right-hand text exists, its width plus 10 points is reserved. For example,
          // right text 60 points wide leaves 515 - 70 = 445 points before the left text is cut
          // with an ellipsis.
          float rw = right.isEmpty() ? 0 : pt.measureText(right) + 10;
          c.drawText(fit(text, pt, contentW - rw), ML, y, pt);
          if (!right.isEmpty())
            c.drawText(right, PW - MR - pt.measureText(right), y, pt);
          y += 3;
          break;
        }
      }
    }
    // A page is always open at this point, because render starts one before the loop and newPage
    // opens a replacement whenever it finishes one.
    finishPage();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    doc.writeTo(out);
    // The document is closed only after writeTo has copied all pages into the in-memory stream.
    doc.close();
    return out.toByteArray();
  }
}
