/*
 * Stand-in for Android's PDF reader (android.graphics.pdf.PdfRenderer), which has no working
 * native part under Robolectric. A Robolectric shadow, registered in robolectric.properties, that
 * hands the work to Apache PDFBox: it loads the descriptor's bytes (a password-protected PDF gives
 * SecurityException, as on Android), counts the pages, gives each page's size in points, and
 * renders a page into the given Bitmap's pixels.
 */
package de.brivoto.traveltrouble.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

  @RealObject private PdfRenderer real;
  private PDDocument doc;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The stream is left open: the descriptor belongs to the caller, who closes it.
    byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
    try {
      doc = Loader.loadPDF(bytes);
    } catch (InvalidPasswordException e) {
      throw new SecurityException("password required or incorrect password");
    }
  }

  @Implementation
  protected int getPageCount() {
    return doc.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() throws IOException {
    doc.close();
  }

  @Implementation
  protected void finalize() {}

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {

    private PDDocument doc;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      this.doc = ((ShadowPdfRenderer) Shadow.extract(renderer)).doc;
      this.index = index;
    }

    private PDRectangle box() {
      return doc.getPage(index).getCropBox();
    }

    @Implementation
    protected int getIndex() {
      return index;
    }

    @Implementation
    protected int getWidth() {
      return Math.round(box().getWidth());
    }

    @Implementation
    protected int getHeight() {
      return Math.round(box().getHeight());
    }

    /** Renders the whole page scaled to the bitmap, as Android does without clip and transform. */
    @Implementation
    protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
      float scale = Math.min(bitmap.getWidth() / box().getWidth(), bitmap.getHeight() / box().getHeight());
      BufferedImage img = new PDFRenderer(doc).renderImage(index, scale, ImageType.RGB);
      int w = Math.min(bitmap.getWidth(), img.getWidth()), h = Math.min(bitmap.getHeight(), img.getHeight());
      bitmap.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {}

    @Implementation
    protected void finalize() {}
  }
}
