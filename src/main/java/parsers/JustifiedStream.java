package parsers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Writer that reindents text by brace depth. Leading spaces of each line are dropped, and four
 * spaces per open level are written in their place.
 */
public class JustifiedStream extends Writer {

	static final int indent = 4;
	static final char delimiter = ' ';
	static final String BEGIN_BLOCK = "\\{";
	static final String END_BLOCK = "\\}";
	static final int LIMIT = -1;

	OutputStream out;
	int level = 0;
	byte justification[];
	boolean endedWithNewline = true;

	public JustifiedStream(OutputStream out) {
		this.out = out;
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			b.append(delimiter);
		}
		justification = b.toString().getBytes();
	}

	/**
	 * Net change in depth for one line, e.g. "a{b{" gives 3 - 1 = 2.
	 */
	private int diffBlockMarkers(String s) {
		return startingBlocks(s) - endingBlocks(s);
	}

	/**
	 * With limit -1, split keeps trailing empty pieces, so the count is always markers + 1, and
	 * the extra one cancels in diffBlockMarkers.
	 */
	private int startingBlocks(String s) {
		return s.split(BEGIN_BLOCK, LIMIT).length;
	}

	private int endingBlocks(String s) {
		return s.split(END_BLOCK, LIMIT).length;
	}

	@Override
	public void write(char cbuf[], int offset, int length) throws IOException {
		String s = new String(cbuf, offset, length);
		int start, diff;
		// split drops trailing empty strings, so a final newline is remembered separately in last.
		Iterator<String> i = Arrays.asList(s.split("\n")).iterator();
		boolean last = s.endsWith("\n");
		// A newline at the start ends the line that the previous chunk left open; split gives no
		// piece for it when the chunk is only newlines.
		if (!endedWithNewline && s.startsWith("\n")) {
			out.write('\n');
			endedWithNewline = true;
		}
		while (i.hasNext()) {
			String str = i.next();
			for (start = 0; start < str.length(); start++) {
				if (str.charAt(start) != ' ') {
					break;
				}
			}
			// skip lines consisting only of spaces
			if (start == str.length()) {
				continue;
			}
			str = str.substring(start);
			// closing blocks reduce the indentation before the line is written
			if ((diff = diffBlockMarkers(str)) < 0) {
				level += diff;
			}
			// Indentation is written only at the start of a line; a chunk that ended without a
			// newline continues the same line.
			if (endedWithNewline) {
				for (int j = 0; j < level; j++) {
					out.write(justification);
				}
			}
			// write string
			endedWithNewline = true;
			out.write(str.getBytes());
			if (i.hasNext() || last) {
				out.write('\n');
			}
			// opening blocks increase the indentation of the following lines
			if (diff > 0) {
				level += diff;
			}
		}
		endedWithNewline = last;
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	public static void main(String args[]) {
		PrintWriter out = new PrintWriter(new JustifiedStream(System.out));
		out.println("    {\n   1\n{\n2\n{");
		out.println("   3\n}");
		out.println("4\n 5\n}\n}");
		out.println("{6\n7\n}");
	}

}
