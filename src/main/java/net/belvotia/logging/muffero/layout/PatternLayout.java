/*
 * Formats an event by concatenating, in list order, the text of formatters that the constructor
 * parses once from the pattern string.
 */
package net.belvotia.logging.muffero.layout;

import java.util.List;

import net.belvotia.logging.muffero.LogEvent;

public class PatternLayout implements Layout {

	public static final String DEFAULT_PATTERN = "%d [%thread] %-5priority %logger %mdc - %msg%n%ex";
	private final List<PatternParser.Formatter> formatters;
	private final String pattern;

	public PatternLayout(final String pattern) {
		this.pattern = pattern;
		this.formatters = new PatternParser(pattern).parse();
	}

	@Override
	public String toString() {
		return "PatternLayout: " + pattern;
	}

	@Override
	public String format(final LogEvent event) {
		// The 100 is only an initial capacity, and the builder grows for longer output.
		final StringBuilder sb = new StringBuilder(100);
		for (final PatternParser.Formatter f : formatters) {
			sb.append(f.getFormattedText(event));
		}
		return sb.toString();
	}
}
