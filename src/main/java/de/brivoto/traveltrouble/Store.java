/*
 * Reads and writes small UTF-8 text files in the app's private files directory. read returns the
 * whole file as a string, or null when it is missing or cannot be read. write stores the content
 * in a temporary file first and renames it over the target. Both are synchronized on the class, so
 * calls within the process never interleave. readAll drains any stream and is also used by Tg for
 * HTTP bodies.
 */
package de.brivoto.traveltrouble;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Liest und schreibt Textdateien im App-Speicher; Schreiben erfolgt atomar.
 */
final class Store {

  private Store() {}

  static synchronized String read(Context ctx, String name) {
    File f = new File(ctx.getFilesDir(), name);
    if (!f.exists()) return null;
    try (FileInputStream in = new FileInputStream(f)) {
      return new String(readAll(in), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    }
  }

  /** Schreibt erst in eine .tmp, fsynct, dann Rename über die echte Datei. */
  static synchronized boolean write(Context ctx, String name, String content) {
    File dir = ctx.getFilesDir();
    File tmp = new File(dir, name + ".tmp");
    File dst = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(content.getBytes(StandardCharsets.UTF_8));
      // Syncing forces the bytes to disk before the rename, so the file that replaces the old one
      // is already complete.
      out.getFD().sync();
    } catch (Exception e) {
      return false;
    }
    // The rename replaces the old file in one step, so a crash leaves the old or the new file.
    // Only where it cannot replace it is the old file removed first; if that fails, false is
    // returned and the .tmp file is left behind.
    if (tmp.renameTo(dst)) return true;
    if (dst.exists() && !dst.delete()) return false;
    return tmp.renameTo(dst);
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] buf = new byte[16384];
    int n;
    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
    return bo.toByteArray();
  }
}
