/*
 * Extracts an install ticket string from an APK's signing block, which sits just before the ZIP
 * central directory. readFromFile reads the file tail to find the End of Central Directory record
 * and follows its central-directory offset back to the block footer. It checks the size fields at
 * both ends of the block, then walks the ID-value pairs looking for the ticket ID. A malformed
 * structure, a duplicate ticket or a value that matches neither ticket pattern yields null rather
 * than an exception.
 */
package it.brasario.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Legge il ticket installazione dal blocco di firma APK ("APK Sig Block 42")
 * come TVI1_/TV_POC_ (id {@code 0x54565031}).
 */
public final class TvApkInstallChannel {
  private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
  /**
   * The ZIP comment is at most 65535 bytes and follows the 22-byte fixed EOCD record, so the EOCD
   * always lies within the last 65557 bytes.
   */
  private static final int MAX_TAIL = 0xffff + 22;
  /**
   * Upper bound on the block size field, 1 MiB, which limits how far back from the central
   * directory a stored length can direct reads.
   */
  private static final long MAX_BLOCK = 1024 * 1024;
  /**
   * Upper bound on one pair's length, which keeps the later int cast and the value buffer at most
   * 512 KiB.
   */
  private static final long MAX_PAIR = 512 * 1024;
  private static final long ID = 0x54565031L;

  private static final Pattern POC = Pattern.compile("TV_POC_[a-f0-9]{32}");
  private static final Pattern PROD = Pattern.compile("TVI1_[A-Za-z0-9_-]{43}");

  private TvApkInstallChannel() {}

  public static String readFromInstalledApk(Context context) throws IOException {
    String source = context.getApplicationInfo().sourceDir;
    return readFromFile(new File(source));
  }

  public static String readFromFile(File file) throws IOException {
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      long fileLen = raf.length();
      // Files under 64 bytes cannot hold an EOCD plus a signing block, and the upper cap matches
      // the 32-bit offsets the EOCD stores.
      if (fileLen < 64 || fileLen >= 0xffff_ffffL) return null;

      int tailLen = (int) Math.min(fileLen, MAX_TAIL);
      byte[] tail = new byte[tailLen];
      long tailStart = fileLen - tailLen;
      raf.seek(tailStart);
      raf.readFully(tail);

      // End of Central Directory: firma e commento che arriva esattamente a fine file
      int eocdPos = -1;
      // Scans backwards so the candidate nearest the end is found first; it is accepted only if
      // its comment length makes it end exactly at file end, e.g. a file with no comment matches
      // at i = tailLen - 22 with commentLen 0.
      for (int i = tailLen - 22; i >= 0; i -= 1) {
        if (readUint32LE(tail, i) != 0x06054b50L) continue;
        long commentLen = readUint16LE(tail, i + 20);
        if (i + 22 + commentLen != tailLen) continue;
        eocdPos = i;
        break;
      }
      if (eocdPos < 0) return null;

      // Offset 16 of the EOCD holds the central directory's start, and the signing block must end
      // right there.
      long cdStart = readUint32LE(tail, eocdPos + 16);
      long eocdAbs = tailStart + eocdPos;
      if (cdStart < 32 || cdStart >= eocdAbs) return null;

      byte[] footer = new byte[16];
      raf.seek(cdStart - 16);
      raf.readFully(footer);
      for (int i = 0; i < MAGIC.length; i++) {
        if (footer[i] != MAGIC[i]) return null;
      }
      // The 8-byte size before the magic counts the block minus its leading size field, so the
      // pairs start at cdStart - blockSize; e.g. cdStart 10000 and blockSize 4096 give blockStart
      // 5904, with the leading copy at 5896, which must hold the same value.
      long blockSize = getU64(raf, cdStart - 24);
      if (blockSize < 24 || blockSize > MAX_BLOCK) return null;
      long blockStart = cdStart - blockSize;
      if (blockStart - 8 < 0 || getU64(raf, blockStart - 8) != blockSize) return null;

      long footerOffset = cdStart - 24;
      long pos = blockStart;
      String ticket = null;
      // Each pair is an 8-byte length followed by a 4-byte ID and the value, where the length
      // covers ID plus value; pairs with any other ID are skipped.
      while (pos < footerOffset) {
        long remaining = footerOffset - pos;
        if (remaining < 8 + 4) return null;
        long pairSize = getU64(raf, pos);
        if (pairSize < 4 || pairSize > MAX_PAIR || pairSize > remaining - 8) return null;
        long id = getU32(raf, pos + 8);
        if (id != ID) {
          pos += 8 + pairSize;
          continue;
        }
        // un solo ticket ammesso per blocco
        if (ticket != null) return null;
        // pairSize is at most MAX_PAIR here, so the int cast cannot overflow; the value starts
        // after the length and ID, at pos + 12.
        int valueLen = (int) pairSize - 4;
        byte[] value = new byte[valueLen];
        raf.seek(pos + 12);
        raf.readFully(value);
        // The ticket is the text before the first NUL byte, and any padding after it must be all
        // zeros.
        int end = 0;
        while (end < valueLen && value[end] != 0) end += 1;
        for (int j = end; j < valueLen; j += 1) {
          if (value[j] != 0) return null;
        }
        ticket = new String(value, 0, end, StandardCharsets.US_ASCII);
        if (!POC.matcher(ticket).matches() && !PROD.matcher(ticket).matches()) return null;
        pos += 8 + pairSize;
      }
      // le coppie devono coprire il blocco esattamente fino al footer
      return pos == footerOffset ? ticket : null;
    }
  }

  private static int readUint16LE(byte[] buf, int off) {
    return (buf[off] & 0xff) | ((buf[off + 1] & 0xff) << 8);
  }

  private static long readUint32LE(byte[] buf, int off) {
    return (buf[off] & 0xffL)
        | ((buf[off + 1] & 0xffL) << 8)
        | ((buf[off + 2] & 0xffL) << 16)
        | ((buf[off + 3] & 0xffL) << 24);
  }

  private static long getU32(RandomAccessFile raf, long pos) throws IOException {
    byte[] b = new byte[4];
    raf.seek(pos);
    raf.readFully(b);
    return readUint32LE(b, 0);
  }

  /**
   * Combines two little-endian 32-bit halves; a high half with its top bit set would overflow a
   * signed long, so it throws instead.
   */
  private static long getU64(RandomAccessFile raf, long pos) throws IOException {
    long lo = getU32(raf, pos);
    long hi = getU32(raf, pos + 4);
    if (hi >= 0x8000_0000L) throw new IOException("Oversize signing block");
    return lo + hi * 0x1_0000_0000L;
  }
}
