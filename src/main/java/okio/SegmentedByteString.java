/*
 * A byte string that keeps references to the data arrays of a Buffer's segments instead of copying
 * them. The constructor walks the buffer twice. The first pass counts the segments needed to cover
 * byteCount; the second records each array in directory with its cumulative end offset and start
 * position. Reads and comparisons map a logical offset to a segment with segmentIndexFor and index
 * into the shared arrays. Methods named by single letters, other than v and k, build a flat
 * ByteString from v() and delegate to it. write() hands the same arrays back to a buffer as new
 * segments.
 */
package okio;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
  /** The byte arrays of the segments backing this byte string. */
  final transient byte[][] segments;

  /**
   * The size of this array is twice as big as {@link #segments}: The first half is the cumulative
   * length of the bytes in the segments, and the second half is each segment's start position
   * within its byte array.
   */
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    super(null); // The bytes live in the segments instead.
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int offset = 0;
    int segmentCount = 0;
    // The walk stops once offset reaches byteCount; with segments of 5 and 8 bytes and a byteCount
    // of 10 it counts 2, and the second is only partly used.
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      // An empty segment would add a repeated cumulative end to directory, and segmentIndexFor's
      // binary search depends on those ends being strictly increasing.
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      offset += s.limit - s.pos;
      segmentCount++;
    }

    // Walk through the buffer again to assign segments and build the directory.
    this.segments = new byte[segmentCount][];
    this.directory = new int[segmentCount * 2];
    offset = 0;
    segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentCount] = s.data;
      offset += s.limit - s.pos;
      // Despite sharing more bytes, only report having up to byteCount.
      directory[segmentCount] = Math.min(offset, byteCount);
      // For the 5 and 8 byte example, directory becomes [5, 10, pos0, pos1].
      directory[segments.length + segmentCount] = s.pos;
      s.shared = true;
      segmentCount++;
    }
  }

  /** Maps a prefix-count ( [0 .. size-1] ) to the index in directory of the segment. */
  private int segmentIndexFor(int pos) {
    // Searches for pos + 1 among the cumulative ends: with ends [5, 10], pos 4 finds 5 at index 0,
    // pos 5 misses and yields insertion point 1, and pos 0 yields 0.
    int i = Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  private ByteString toByteString() {
    return new ByteString(v());
  }

  /**
   * Java serialization writes the flat copy instead, since the segment fields are transient.
   */
  private Object writeReplace() {
    return toByteString();
  }

  @Override public String a() {
    return toByteString().a();
  }

  @Override public boolean equals(Object o) {
    return o == this
        || o instanceof ByteString
        && ((ByteString) o).size() == size()
        && SegmentedByteString.this.rangeEquals(0, (ByteString) o, 0, size());
  }

  @Override public int hashCode() {
    int result = b; // Cached hash code, 0 while not yet computed.
    if (result != 0) return result;

    result = 1;
    for (int s = 0, i = 0, segmentsLength = segments.length; i < segmentsLength; i++) {
      byte[] segment = segments[i];
      int pos = directory[segmentsLength + i];
      int limit = directory[i];
      // Runs over exactly this segment's limit - s bytes, starting at its pos.
      for (int j = pos, segmentLimit = limit - s + pos; j < segmentLimit; j++) {
        result = 31 * result + segment[j];
      }
      s = limit;
    }
    // Stores the hash so later calls return early; a hash that computes to 0 is recomputed on
    // every call.
    return b = result;
  }

  @Override public byte getByte(int pos) {
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int i = segmentIndexFor(pos);
    // Counts the bytes held in earlier segments; with ends [5, 10] and a second start of 2, pos 7
    // reads index 7 - 5 + 2 = 4 of segment 1.
    int segmentOffset = i == 0 ? 0 : directory[i - 1];
    int[] directory = this.directory;
    byte[][] segments = this.segments;
    return segments[i][pos - segmentOffset + directory[segments.length + i]];
  }

  @Override public String j() {
    return toByteString().j();
  }

  @Override byte[] k() {
    return v();
  }

  @Override public boolean rangeEquals(
      int offset, ByteString other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount) return false;

    int s = segmentIndexFor(offset);
    while (byteCount > 0) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      // Equals directory[s] - offset capped by byteCount, which is the number of bytes left in
      // this segment after offset.
      int bytesUsedInSegment = Math.min(byteCount, directory[s] - segmentOffset + segmentOffset - offset);

      int[] directory = this.directory;
      byte[][] segments = this.segments;
      int segmentPos = offset - segmentOffset + directory[segments.length + s];
      // Compares this segment's slice by asking the other string to match it against the raw
      // array.
      if (!other.rangeEquals(otherOffset, segments[s], segmentPos, bytesUsedInSegment)) {
        return false;
      }

      offset += bytesUsedInSegment;
      otherOffset += bytesUsedInSegment;
      byteCount -= bytesUsedInSegment;
      s++;
    }
    return true;
  }

  @Override public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    int s = segmentIndexFor(offset);
    while (byteCount > 0) {
      int segmentOffset = s == 0 ? 0 : directory[s - 1];
      int bytesUsedInSegment = Math.min(byteCount, directory[s] - segmentOffset + segmentOffset - offset);

      int[] directory = this.directory;
      byte[][] segments = this.segments;
      int segmentPos = offset - segmentOffset + directory[segments.length + s];
      if (!Util.arrayRangeEquals(segments[s], segmentPos, other, otherOffset, bytesUsedInSegment)) {
        return false;
      }

      offset += bytesUsedInSegment;
      otherOffset += bytesUsedInSegment;
      byteCount -= bytesUsedInSegment;
      s++;
    }
    return true;
  }

  @Override public ByteString p() {
    return toByteString().p();
  }

  @Override public ByteString q() {
    return toByteString().q();
  }

  @Override public int size() {
    return directory[segments.length - 1];
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override public String toString() {
    return toByteString().toString();
  }

  @Override public ByteString u() {
    return toByteString().u();
  }

  @Override public byte[] v() {
    byte[] result = new byte[directory[segments.length - 1]];
    for (int s = 0, i = 0, segmentsLength = segments.length; i < segmentsLength; i++) {
      int pos = directory[segmentsLength + i];
      int limit = directory[i];
      // Each segment contributes limit - s bytes, which land at logical offset s.
      System.arraycopy(segments[i], pos, result, s, limit - s);
      s = limit;
    }
    return result;
  }

  @Override public String w() {
    return toByteString().w();
  }

  @Override void write(Buffer buffer) {
    int s = 0;
    for (int i = 0, segmentsLength = segments.length; i < segmentsLength; i++) {
      int pos = directory[segmentsLength + i];
      int limit = directory[i];
      // Wraps the same array without copying; pos + (limit - s) bounds this segment's bytes.
      Segment segment = new Segment(segments[i], pos, pos + (limit - s), true, false);
      // An empty buffer gets this segment as a single circular node; otherwise it is pushed after
      // the tail, head.prev.
      if (buffer.head == null) {
        segment.prev = segment.next = segment;
        buffer.head = segment;
      } else {
        buffer.head.prev.push(segment);
      }
      s = limit;
    }
    buffer.size += s;
  }
}
