package net.belvotia.logging.muffero.layout;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.MDC;

import net.belvotia.logging.muffero.LogEvent;

/**
 * Turns a pattern such as "%d [%thread] %-5priority %logger %mdc - %msg%n%ex" into formatters.
 * A word follows '%', with an optional '-' (pad on the right) and minimum width before it, and
 * for %d an optional {SimpleDateFormat pattern} after it. Any other text is copied as it is.
 */
public class PatternParser {

	private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss,SSS";

	public interface Formatter {
		String getFormattedText(LogEvent event);
	}

	private final String pattern;

	public PatternParser(final String pattern) {
		this.pattern = pattern;
	}

	/**
	 * @throws IllegalArgumentException for an unknown word or an unclosed option
	 */
	public List<Formatter> parse() {
		final List<Formatter> formatters = new ArrayList<Formatter>();
		final StringBuilder literal = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			final char c = pattern.charAt(i++);
			if (c != '%') {
				literal.append(c);
				continue;
			}
			if (literal.length() > 0) {
				final String text = literal.toString();
				formatters.add(event -> text);
				literal.setLength(0);
			}
			final boolean padRight = i < pattern.length() && pattern.charAt(i) == '-';
			if (padRight) {
				i++;
			}
			int start = i;
			while (i < pattern.length() && Character.isDigit(pattern.charAt(i))) {
				i++;
			}
			final int width = i > start ? Integer.parseInt(pattern.substring(start, i)) : 0;
			start = i;
			while (i < pattern.length() && Character.isLetter(pattern.charAt(i))) {
				i++;
			}
			final String word = pattern.substring(start, i);
			String option = null;
			if (i < pattern.length() && pattern.charAt(i) == '{') {
				final int end = pattern.indexOf('}', i);
				if (end < 0) {
					throw new IllegalArgumentException("Unclosed option after %" + word + " in pattern: " + pattern);
				}
				option = pattern.substring(i + 1, end);
				i = end + 1;
			}
			final Formatter formatter = createFormatter(word, option);
			formatters.add(width == 0 ? formatter : event -> pad(formatter.getFormattedText(event), width, padRight));
		}
		if (literal.length() > 0) {
			final String text = literal.toString();
			formatters.add(event -> text);
		}
		return formatters;
	}

	private static String pad(final String text, final int width, final boolean padRight) {
		final StringBuilder sb = new StringBuilder(text);
		while (sb.length() < width) {
			if (padRight) {
				sb.append(' ');
			} else {
				sb.insert(0, ' ');
			}
		}
		return sb.toString();
	}

	private static Formatter createFormatter(final String word, final String option) {
		switch (word) {
		case "d":
			final String datePattern = option == null ? DEFAULT_DATE_PATTERN : option;
			// SimpleDateFormat is not thread-safe, so each event gets its own.
			return event -> new SimpleDateFormat(datePattern).format(event.getDate());
		case "thread":
			return LogEvent::getThreadName;
		case "priority":
			return event -> String.valueOf(event.getPriority());
		case "logger":
			return LogEvent::getLoggerName;
		case "mdc":
			return event -> {
				// Formatting runs on the logging thread, so this is that thread's MDC.
				final Map<String, String> mdc = MDC.getCopyOfContextMap();
				return mdc == null || mdc.isEmpty() ? "" : mdc.toString();
			};
		case "msg":
			return LogEvent::getMessage;
		case "n":
			return event -> System.lineSeparator();
		case "ex":
			return event -> {
				if (event.getThrowable() == null) {
					return "";
				}
				final StringWriter sw = new StringWriter();
				event.getThrowable().printStackTrace(new PrintWriter(sw));
				return sw.toString();
			};
		default:
			throw new IllegalArgumentException("Unknown pattern word: %" + word);
		}
	}
}
