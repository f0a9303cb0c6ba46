/*
 * Build step: gives the linked resources the type ids that R.java holds.
 *
 * aapt (v1) always gives type 0x01 to attr, while R.java numbers its types from color = 0x01. So
 * res/values/public.xml pins every id with its type byte one higher, and this step moves each type
 * of the package down by one and attr to the end: in the type string pool, in the type and type
 * spec chunks, and in every reference to the package's resources in resources.arsc and in the
 * compiled XML files.
 *
 * Usage: java tools/ResIds.java linked.apk out.apk
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ResIds {

  /** Number of types in the package; the new id of attr. */
  static int types;

  public static void main(String[] args) throws Exception {
    ByteArrayOutputStream arsc = new ByteArrayOutputStream();
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.getName().equals("resources.arsc")) in.transferTo(arsc);
      }
    }
    ByteBuffer table = ByteBuffer.wrap(arsc.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    fixTable(table);
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
         ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        byte[] b = e.getName().equals("resources.arsc") ? table.array() : in.readAllBytes();
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (e.getName().endsWith(".xml") && b.length > 8 && bb.getShort(0) == 0x0003) fixXml(bb);
        ZipEntry o = new ZipEntry(e.getName());
        o.setMethod(e.getMethod());
        if (e.getMethod() == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(b);
          o.setSize(b.length);
          o.setCrc(crc.getValue());
        }
        out.putNextEntry(o);
        out.write(b);
        out.closeEntry();
      }
    }
  }

  /** The new form of a resource id of this package (0x7f); other ids stay. */
  static int id(int v) {
    if (v >>> 24 != 0x7f) return v;
    int t = (v >> 16) & 0xff;
    return (v & 0xff00ffff) | (type(t) << 16);
  }

  static int type(int t) {
    return t == 1 ? types : t - 1;
  }

  /** A Res_value at p: references and attribute references are moved. */
  static void value(ByteBuffer b, int p) {
    int kind = b.get(p + 3) & 0xff;
    if (kind == 0x01 || kind == 0x02 || kind == 0x07 || kind == 0x08) b.putInt(p + 4, id(b.getInt(p + 4)));
  }

  static void fixTable(ByteBuffer b) {
    for (int p = b.getShort(2); p < b.limit(); p += b.getInt(p + 4)) {
      if (b.getShort(p) != 0x0200) continue;
      // Type string pool: its offsets are rotated, so "attr" moves from the first to the last place.
      int pool = p + b.getInt(p + 268);
      types = b.getInt(pool + 8);
      int offs = pool + b.getShort(pool + 2);
      int first = b.getInt(offs);
      for (int i = 0; i < types - 1; i++) b.putInt(offs + 4 * i, b.getInt(offs + 4 * i + 4));
      b.putInt(offs + 4 * (types - 1), first);
      int end = p + b.getInt(p + 4);
      for (int c = p + b.getShort(p + 2); c < end; c += b.getInt(c + 4)) {
        int kind = b.getShort(c);
        if (kind == 0x0202 || kind == 0x0201) b.put(c + 8, (byte) type(b.get(c + 8) & 0xff));
        if (kind == 0x0201) fixEntries(b, c);
      }
    }
  }

  static void fixEntries(ByteBuffer b, int c) {
    int count = b.getInt(c + 12), start = c + b.getInt(c + 16), offs = c + b.getShort(c + 2);
    for (int i = 0; i < count; i++) {
      int o = b.getInt(offs + 4 * i);
      if (o == -1) continue;
      int e = start + o, size = b.getShort(e);
      if ((b.getShort(e + 2) & 0x0001) == 0) { value(b, e + size); continue; }
      b.putInt(e + 8, id(b.getInt(e + 8)));
      for (int m = 0, n = b.getInt(e + 12); m < n; m++) {
        int map = e + size + 12 * m;
        b.putInt(map, id(b.getInt(map)));
        value(b, map + 4);
      }
    }
  }

  static void fixXml(ByteBuffer b) {
    for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
      int kind = b.getShort(c), head = c + b.getShort(c + 2);
      if (kind == 0x0180) {
        for (int p = head; p < c + b.getInt(c + 4); p += 4) b.putInt(p, id(b.getInt(p)));
      } else if (kind == 0x0102) {
        int at = head + b.getShort(head + 8), size = b.getShort(head + 10), n = b.getShort(head + 12);
        for (int i = 0; i < n; i++) value(b, at + size * i + 12);
      } else if (kind == 0x0104) {
        value(b, head + 4);
      }
    }
  }
}
