/*
 * Presents the bytes held by a chain of buffer segments as one immutable byte string without
 * copying them. The constructor records each segment's array plus a directory of cumulative end
 * offsets and start positions. Single-byte reads, range comparisons, hashing and copying back into
 * a buffer all find their data through that directory. Most other operations, including toString
 * and serialization, first flatten the content into a contiguous ByteString through i() and
 * delegate to it.
 */
package bytes;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
	/** 每个段的字节数组. */
	final transient byte[][] segments;
	/**
	 * 目录: 前 segments.length 个元素是每个段在 ByteString 中的结束位置,
	 * 后 segments.length 个元素是每个段在其字节数组中的起始位置 (pos)。
	 *
	 * 建立map的目的: 通过byte中的索引值查询到directory中的位置，然后从segments中可以直接查询到相应的字节
	 */
	final transient int[] directories;

	/**
	 * 扩展 ByteString 类，两个数据，分别是字节数组的数组，每个字节数组表示的是buffer对象的一个段。
	 * 另一个是int类型的数组，保存的是该buffer对象 的索引值。
	 * 即首先得到某个buffer对象，划分为多个段，然后给他加上自己的索引标记也就是Index
	 */
	SegmentedByteString(Buffer buffer, int byteCount) {
		super(null);
		Util.a(buffer.size, 0, byteCount);

		// Walk through the buffer to count how many segments we'll need.
		int offset = 0;
		int segmentCount = 0;
		// The first pass only counts segments so both arrays can be sized exactly; it stops once
		// the running total reaches byteCount, so a partly used last segment still counts, and an
		// empty segment aborts with an AssertionError.
		for (Segment s = buffer.head; offset < byteCount; s = s.next) {
			if (s.limit == s.pos) {
				throw new AssertionError("s.limit == s.pos");
			}
			offset += s.limit - s.pos;
			segmentCount++;
		}

		// Walk through the buffer again to assign segments and build the directory.
		segments = new byte[segmentCount][];
		directories = new int[segmentCount * 2];
		offset = 0;
		int segmentIndex = 0;
		for (Segment s = buffer.head; offset < byteCount; s = s.next) {
			segments[segmentIndex] = s.data;
			offset += s.limit - s.pos;
			// Clamps the last entry: with segments of 3 and 5 bytes and byteCount 6, the stored
			// end offsets become 3 and 6 rather than 3 and 8.
			if (offset > byteCount) {
				offset = byteCount;
			}
			// 标记的是下次开始的索引位置
			directories[segmentIndex] = offset;
			directories[segmentIndex + segments.length] = s.pos;
			// The segment's array is now referenced from this string as well as from the buffer,
			// so the source segment is flagged as shared.
			s.shared = true;
			segmentIndex++;
		}
	}

	/**
	 * Like the delegating overrides below, this flattens every segment into a new contiguous
	 * ByteString on each call and forwards to it.
	 */
	@Override public String a() {
		return toByteString().a();
	}

	@Override public String b() {
		return toByteString().b();
	}

	@Override public String f() {
		return toByteString().f();
	}

	@Override public ByteString g() {
		return toByteString().g();
	}

	@Override public ByteString c() {
		return toByteString().c();
	}

	@Override public ByteString d() {
		return toByteString().d();
	}

	@Override public ByteString e() {
		return toByteString().e();
	}

	@Override public ByteString a(int beginIndex, int endIndex) {
		return toByteString().a(beginIndex, endIndex);
	}

	@Override public byte a(int pos) {
		Util.a(directories[segments.length - 1], pos, 1L);
		int segment = segmentIndex(pos);
		int segmentPos = segment == 0 ? 0 : directories[segment - 1];
		// With directory [3, 8, 2, 0], pos 4 falls in segment 1, which starts at string offset 3
		// and array position 0, so the byte read is segments[1][1].
		int segmentOffset = directories[segments.length + segment];
		return segments[segment][pos - segmentPos + segmentOffset];
	}

	/**
	 * Searching for pos + 1 makes each end offset exclusive. With ends [3, 8], pos 2 finds 3 at
	 * index 0, giving segment 0; pos 3 misses 4, binarySearch returns -2, and ~(-2) gives segment
	 * 1.
	 */
	private int segmentIndex(int pos) {
		int i = Arrays.binarySearch(directories, 0, segments.length, pos + 1);
		return i >= 0 ? i : ~i;
	}

	@Override public int h() {
		// The last cumulative end offset is the total length.
		return directories[segments.length - 1];
	}

	@Override public byte[] i() {
		byte[] result = new byte[h()];
		int resultPos = 0;
		for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
			int segmentPos = directories[segmentCount + s];
			int nextSegmentOffset = directories[s];
			// Each segment contributes the gap between its end offset and the previous one, copied
			// from its recorded start position, so the result fills in segment order with no gaps.
			int segmentSize = nextSegmentOffset - resultPos;
			System.arraycopy(segments[s], segmentPos, result, resultPos, segmentSize);
			resultPos = nextSegmentOffset;
		}
		return result;
	}

	/**
	 * 保存数据信息到buffer对象
	 */
	@Override void a(Buffer buffer) {
		// The new segments wrap the existing arrays at the same start positions, so no bytes are
		// copied; offset holds the previous end offset, so each limit is pos plus that segment's
		// length.
		int offset = 0;
		for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
			int pos = directories[segmentCount + s];
			int limit = directories[s];

			Segment segment = new Segment(segments[s], pos, pos + (limit - offset), true, false);
			if (buffer.head == null) {
				// 新插入元素
				buffer.head = segment.prev = segment.next = segment;
			} else {
				buffer.head.prev.a(segment);
			}
			offset = limit;
		}
		// After the loop, offset equals the total length, and that is added to the buffer size.
		buffer.size += offset;
	}

	@Override public boolean a(int offset, ByteString other, int otherOffset, int byteCount) {
		// Out-of-range requests return false instead of throwing.
		if (offset < 0 || offset > h() - byteCount) return false;

		int s = segmentIndex(offset);
		// Each pass compares the part of the range inside one segment, then moves to the next. For
		// directory [3, 8, 2, 0], offset 2 and byteCount 4, segment 0 yields 1 byte at array
		// position 4, then segment 1 yields 3 bytes at position 0.
		while (byteCount > 0) {
			int segmentOffset = (s == 0 ? 0 : directories[s - 1]);
			int segmentSize = Math.min(byteCount, segmentOffset + (directories[s] - segmentOffset) - offset);
			int segmentPos = offset - segmentOffset + directories[segments.length + s];
			if (!other.a(otherOffset, segments[s], segmentPos, segmentSize)) return false;
			offset += segmentSize;
			otherOffset += segmentSize;
			byteCount -= segmentSize;
			s++;
		}
		return true;
	}

	@Override public boolean a(int offset, byte[] other, int otherOffset, int byteCount) {
		// Unlike the overload above, this one also checks the other array's bounds before walking
		// the segments the same way.
		if (offset < 0 || offset > h() - byteCount
				|| otherOffset < 0 || otherOffset > other.length - byteCount) return false;

		int s = segmentIndex(offset);
		while (byteCount > 0) {
			int segmentOffset = (s == 0 ? 0 : directories[s - 1]);
			int segmentSize = Math.min(byteCount, segmentOffset + (directories[s] - segmentOffset) - offset);
			int segmentPos = offset - segmentOffset + directories[segments.length + s];
			if (!Util.a(segments[s], segmentPos, other, otherOffset, segmentSize)) return false;
			offset += segmentSize;
			otherOffset += segmentSize;
			byteCount -= segmentSize;
			s++;
		}
		return true;
	}

	private ByteString toByteString() {
		return new ByteString(i());
	}

	@Override public boolean equals(Object o) {
		if (o == this) return true;
		if (o instanceof ByteString) {
			ByteString that = (ByteString) o;
			// Lengths are compared first, so the range comparison covers all of both strings.
			return that.h() == h()
					&& a(0, that, 0, h());
		}
		return false;
	}

	@Override public int hashCode() {
		int result = hash;
		// The hash is cached in hash, where zero means not yet computed, so content that hashes to
		// zero is recomputed on each call.
		if (result != 0) return result;

		result = 1;
		int offset = 0;
		for (int s = 0, last = segments.length; s < last; s++) {
			byte[] segment = segments[s];
			int segmentOffset = directories[last + s];
			int nextSegmentOffset = directories[s];
			// Feeds every byte of each segment, in order, into result = 31 * result + byte
			// starting from 1, which gives the same value as Arrays.hashCode over the flattened
			// bytes.
			for (int i = segmentOffset, limit = (nextSegmentOffset - offset) + segmentOffset;
					i < limit; i++) {
				result = 31 * result + segment[i];
			}
			offset = nextSegmentOffset;
		}
		hash = result;
		return result;
	}

	@Override public String toString() {
		return toByteString().toString();
	}

	/**
	 * Java serialization writes the returned contiguous ByteString in place of this object, whose
	 * segment fields are transient.
	 */
	private Object writeReplace() {
		return toByteString();
	}
}
