package dk.quanenor.xml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Collects indented lines of XML and writes them to the file on close.
 */
public class XmlWriter {
	private final File file;
	private final StringBuilder text = new StringBuilder();
	private int depth;

	public XmlWriter(File file) {
		this.file = file;
	}

	public final void write(String line) {
		writeLine(line);
	}

	public final void writeLine(String line) {
		for (int i = 0; i < depth; i++) {
			text.append('\t');
		}
		text.append(line).append('\n');
	}

	public final void indent() {
		depth++;
	}

	public final void unindent() {
		depth--;
	}

	public final void outdent() {
		unindent();
	}

	/**
	 * The text with {@code &}, {@code "} and {@code <} escaped, so it can stand inside a
	 * double-quoted attribute.
	 */
	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	public final void close() throws IOException {
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}
}
