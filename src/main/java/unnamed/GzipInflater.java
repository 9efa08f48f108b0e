/*
 * Decompresses a complete gzip byte array in memory. inflate checks the header and sizes the
 * output from the trailer, then loops over deflate blocks, handing each to the stored, fixed or
 * dynamic handler. All of them share static cursor state: input, output, inPos, outPos, and the
 * bit reader's bitBuf and bitCount, read through readBits and decodeSymbol. That sharing is why
 * inflate is synchronized and why its finally block resets every field for the next call. Huffman
 * tables are binary trees packed into int arrays by buildHuffmanTable and walked one bit at a time
 * by decodeSymbol.
 */
package unnamed;

import java.io.IOException;

public class GzipInflater
{
  /**
   * Count of bits of bitBuf already consumed, 0 to 7; 0 means the next read loads a fresh byte
   * from input.
   */
  private static int bitCount;

  private static int bitBuf;

  private static int inPos;

  private static int outPos;

  private static byte[] input;

  private static byte[] output;

  private static byte[] codeLengthOrder;

  private static byte[] lengthExtraBits;

  private static byte[] distExtraBits;

  private static short[] lengthBase;

  private static short[] distBase;

  public static synchronized byte[] inflate(byte[] data) throws IOException
  {
    try
    {
      input = data;
      // Bytes are read least significant first, so the magic bytes 0x1f, 0x8b read as 0x8b1f; the
      // next byte must be compression method 8, deflate.
      if ((readBits(16) != 0x8b1f) || (readBits(8) != 8))
        throw new IOException("Invalid GZIP format");
      int flags = readBits(8);
      // Skips the four-byte modification time plus the extra-flags and OS bytes.
      inPos += 6;
      if ((flags & 0x4) != 0)
      {
        // The extra field starts with its own two-byte length, which is added to inPos to jump
        // past it.
        inPos += readBits(16);
      }
      if ((flags & 0x8) != 0)
      {
        while (input[(inPos++)] != 0);
      }
      if ((flags & 0x10) != 0)
      {
        while (input[(inPos++)] != 0);
      }
      if ((flags & 0x2) != 0)
      {
        inPos += 2;
      }
      // The uncompressed size is stored in the last four bytes of the stream
      int savedPos = inPos;
      inPos = (input.length - 4);
      // Two 16-bit little-endian reads combine into the 32-bit size, so output is allocated once
      // at its final length and never grown.
      output = new byte[readBits(16) | readBits(16) << 16];
      inPos = savedPos;

      lengthExtraBits = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99 };
      lengthBase = new short[] { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0 };
      distExtraBits = new byte[] { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
      distBase = new short[] { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
      codeLengthOrder = new byte[] { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 
        14, 1, 15 };

      int lastBlock = 0;
      int blockType = 0;
      do {
        // Each block header is one final-block bit followed by a two-bit type.
        lastBlock = readBits(1);
        blockType = readBits(2);
        if (blockType == 0)
        {
          storedBlock();
        } else if (blockType == 1)
        {
          fixedBlock();
        } else if (blockType == 2)
        {
          dynamicBlock();
        } else {
          throw new IOException("Invalid GZIP block");
        }
      }while (lastBlock == 0);
      return output;
    } finally {
      outPos = (bitCount = bitBuf = inPos = 0);
      codeLengthOrder = (distExtraBits = lengthExtraBits = output = input = null);
      distBase = (lengthBase = null);
    }
  }

  private static void storedBlock()
  {
    // Zeroing bitCount drops the unread bits of the current byte, aligning to the byte boundary
    // where the stored length starts.
    bitCount = 0;
    int len = readBits(16);
    // Skip the one's complement of the length
    readBits(16);
    System.arraycopy(input, inPos, output, outPos, len);
    outPos += len;
    inPos += len;
  }

  private static void fixedBlock()
  {
    byte[] lengths = new byte[288];
    for (int i = 0; i < 144; i++)
      lengths[i] = 8;
    for (int i = 144; i < 256; i++)
      lengths[i] = 9;
    for (int i = 256; i < 280; i++)
      lengths[i] = 7;
    for (int i = 280; i < 288; i++)
      lengths[i] = 8;
    int[] litTable = buildHuffmanTable(lengths, 287);

    byte[] distLengths = new byte[32];
    for (int i = 0; i < distLengths.length; i++)
      distLengths[i] = 5;
    int[] distTable = buildHuffmanTable(distLengths, 31);

    inflateCodes(litTable, distTable);
  }

  private static void dynamicBlock()
  {
    // Adds the format's minimums to the counts; for example, a 5-bit value of 29 gives 286
    // literal/length codes.
    int litCount = 257 + readBits(5);
    int distCount = 1 + readBits(5);
    int codeLengthCount = 4 + readBits(4);

    byte[] lengths = new byte[19];
    for (int i = 0; i < codeLengthCount; i++)
    {
      // Code-length code lengths arrive in codeLengthOrder's permutation, three bits each;
      // positions past codeLengthCount stay 0 and get no code.
      lengths[codeLengthOrder[i]] = (byte)readBits(3);
    }

    // This table decodes the code-length alphabet 0 to 18, which readCodeLengths uses to read the
    // literal lengths and then the distance lengths.
    int[] table = buildHuffmanTable(lengths, 18);
    byte[] litLengths = readCodeLengths(table, litCount);
    int[] litTable = buildHuffmanTable(litLengths, litCount - 1);
    byte[] distLengths = readCodeLengths(table, distCount);
    int[] distTable = buildHuffmanTable(distLengths, distCount - 1);

    inflateCodes(litTable, distTable);
  }

  private static void inflateCodes(int[] litTable, int[] distTable)
  {
    int length = 0;
    // Symbols below 256 are literal bytes, 256 ends the block, and symbols above 256 begin a
    // length/distance pair.
    while ((length = decodeSymbol(litTable)) != 256)
    {
      if (length > 256)
      {
        // Example: symbol 266 gives index 9, base 13 with one extra bit, so the length is 13 or
        // 14; a distance symbol of 4 then gives base 5 plus one bit, so 5 or 6.
        length -= 257;
        int matchLength = lengthBase[length];
        int extraBits;
        if ((extraBits = lengthExtraBits[length]) > 0)
        {
          matchLength += readBits(extraBits);
        }
        length = decodeSymbol(distTable);
        int dist = distBase[length];
        if ((extraBits = distExtraBits[length]) > 0)
        {
          dist += readBits(extraBits);
        }
        length = outPos - dist;
        // Copying one byte at a time lets a match overlap its own output: with dist 1 and length
        // 5, the last byte is repeated five times.
        for (int i = 0; i < matchLength; i++)
        {
          output[(outPos++)] = output[(length + i)];
        }
      } else {
        output[(outPos++)] = (byte)length;
      }
    }
  }

  private static int readBits(int len)
  {
    // Bits come least significant first. Example with bitCount 3 and len 7: buf takes the 5
    // remaining bits of bitBuf, the loop adds one more byte shifted left by 5, bitCount becomes
    // (3+7)&7 = 2, and the low 7 bits are returned.
    int buf = bitCount == 0 ? 
      (bitBuf = input[(inPos++)] & 0xFF) : 
      bitBuf >> bitCount;
    for (int bitsLen = 8 - bitCount; bitsLen < len; bitsLen += 8) {
      bitBuf = input[(inPos++)] & 0xFF;
      buf |= bitBuf << bitsLen;
    }
    bitCount = (bitCount + len & 0x7);

    return buf & (1 << len) - 1;
  }

  private static int decodeSymbol(int[] table)
  {
    // table[0] is the root. While s is non-negative it is an internal node, and the next bit picks
    // its high half (0) or low half (1) as the index of the next entry. A leaf has the sign bit
    // set and carries the symbol in its low 16 bits.
    int s = table[0];
    while (s >= 0)
    {
      int bits;
      if (bitCount == 0)
      {
        bits = bitBuf = input[(inPos++)] & 0xFF;
      }
      else
        bits = bitBuf;
      s = (bits & 1 << bitCount) == 0 ? 
        table[(s >> 16)] : 
        table[(s & 0xFFFF)];
      // Consumes one bit; wrapping to 0 makes the next read load a new byte.
      bitCount = (bitCount + 1 & 0x7);
    }
    return s & 0xFFFF;
  }

  private static int[] buildHuffmanTable(byte[] lengths, int maxCode)
  {
    int[] lCount = new int[17];
    for (int i = 0; i < lengths.length; i++)
      lCount[lengths[i]] += 1;
    // Unused symbols have length 0 and must not be counted, or they would shift every code.
    lCount[0] = 0;
    int[] nextCode = new int[17];

    int lenBitCnt = 0;
    // Canonical codes: each length's first code is the previous first code plus the count of the
    // previous length, shifted left. Example: lengths {2,1,3,3} give first codes 0, 2, 6, so
    // symbol 1 is 0, symbol 0 is 10, and symbols 2 and 3 are 110 and 111.
    for (int i = 1; i <= 16; i++)
    {
      nextCode[i] = (lenBitCnt = lenBitCnt + lCount[(i - 1)] << 1);
    }
    // Each node holds its 0-branch in the high 16 bits and its 1-branch in the low 16 bits;
    // leaves are marked with the sign bit
    int[] table = new int[(maxCode << 1) + 16];
    int free = 1;

    for (int code = 0; code <= maxCode; code++)
    {
      int len = lengths[code];
      if (len != 0)
      {
        int nc;
        // The post-increment gives symbols of equal length consecutive codes in symbol order.
        int node = 0; nc = nextCode[len]++;

        // Walks the code from its most significant bit down, creating a node at index free
        // wherever a branch is still 0. Node 0 is the root and is never a child, so 0 can mean no
        // branch yet.
        for (int i = len - 1; i >= 0; i--)
        {
          if ((nc & 1 << i) == 0)
          {
            int n = table[node] >> 16;
            if (n == 0)
            {
              table[node] |= free << 16;
              node = free++;
            }
            else
            {
              node = n;
            }
          }
          else
          {
            int n = table[node] & 0xFFFF;
            if (n == 0)
            {
              table[node] |= free;
              node = free++;
            }
            else
            {
              node = n;
            }
          }
        }

        table[node] = (0x80000000 | code);
      }
    }
    return table;
  }

  private static byte[] readCodeLengths(int[] table, int cnt)
  {
    byte[] lengths = new byte[cnt];
    int i = 0;
    int prevLen = 0;
    while (i < cnt)
    {
      int len;
      if ((len = decodeSymbol(table)) >= 16)
      {
        // 16 repeats the previous length, 17 and 18 repeat zero
        int repeat = 0;
        if (len == 16)
        {
          // Runs: 16 gives 3 to 6 copies of the previous length, 17 gives 3 to 10 zeros, and 18
          // gives 11 to 138 zeros.
          repeat = 3 + (readBits(2));
          len = prevLen;
        }
        else
        {
          if (len == 17)
            repeat = 3 + (readBits(3));
          else
            repeat = 11 + (readBits(7));
          len = 0;
        }

        while (repeat-- > 0)
        {
          lengths[i++] = (byte)len;
        }
      }
      else if (len != 0)
      {
        lengths[i++] = (byte)len;
      }
      else
      {
        // A zero length only advances i, because the new array already holds zeros.
        i++;
      }
      // After a 17 or 18 run, prevLen is 0, so a following 16 repeats zeros.
      prevLen = len;
    }

    return lengths;
  }
}
