/*
 * Stand-in for Android's PDF writer (android.graphics.pdf.PdfDocument), which has no working
 * native part under Robolectric. A Robolectric shadow, registered in robolectric.properties: each
 * page gets a Canvas that records what is drawn on it (Robolectric's legacy canvas), and writeTo
 * hands the recorded texts, at their positions, sizes and colours, to Apache PDFBox, which writes
 * a real PDF with one page of the given size per page.
 */
package de.brivoto.traveltrouble.stubs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

  private final List<PdfDocument.Page> pages = new ArrayList<>();

  @Implementation
  protected void __constructor__() {}

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, new Canvas()),
        ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    pages.add(page);
  }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    try (PDDocument doc = new PDDocument()) {
      for (PdfDocument.Page page : pages) {
        float h = page.getInfo().getPageHeight();
        PDPage pd = new PDPage(new PDRectangle(page.getInfo().getPageWidth(), h));
        doc.addPage(pd);
        ShadowCanvas canvas = Shadow.extract(page.getCanvas());
        try (PDPageContentStream cs = new PDPageContentStream(doc, pd)) {
          for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = canvas.getDrawnTextEvent(i);
            Paint p = e.paint;
            Typeface tf = p.getTypeface();
            PDType1Font font = tf != null && (tf.getStyle() & Typeface.BOLD) != 0 ? bold : regular;
            int c = p.getColor();
            cs.beginText();
            cs.setFont(font, p.getTextSize());
            cs.setNonStrokingColor(Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f);
            cs.newLineAtOffset(e.x, h - e.y);
            cs.showText(encodable(font, e.text));
            cs.endText();
          }
        }
      }
      doc.save(out);
    }
  }

  /** The standard font has no glyph for some characters; they are written as "?". */
  private static String encodable(PDType1Font font, String s) throws IOException {
    StringBuilder b = new StringBuilder();
    for (int cp : s.codePoints().toArray()) {
      String ch = new String(Character.toChars(cp));
      try {
        font.encode(ch);
        b.append(ch);
      } catch (IllegalArgumentException e) {
        b.append('?');
      }
    }
    return b.toString();
  }

  @Implementation
  protected void close() {}

  @Implementation
  protected void finalize() {}
}
