/*
 * Registers the built-in loaders, each matching one exact class name: PatternLayout,
 * ConsoleAppender, FileAppender, DatedFileAppender, RollingDatedFileAppender,
 * PriorityFilteredAppender and NDCFilteredAppender. Each loader reads a map whose keys have
 * already had the object's own prefix removed. It checks the required keys before building and
 * turns invalid values into LoggingException. Appenders that need a layout or wrap another
 * appender resolve it through the PropertyConfigContext with the prefix "layout." or "appender.",
 * so the nested object sees only the keys below that prefix.
 */
package net.belvotia.logging.muffero.config.prop;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;

import net.belvotia.logging.muffero.LoggingException;
import net.belvotia.logging.muffero.Priority;
import net.belvotia.logging.muffero.appender.Appender;
import net.belvotia.logging.muffero.appender.ConsoleAppender;
import net.belvotia.logging.muffero.appender.DatedFileAppender;
import net.belvotia.logging.muffero.appender.FileAppender;
import net.belvotia.logging.muffero.appender.RollingDatedFileAppender;
import net.belvotia.logging.muffero.appender.filter.NDCFilteredAppender;
import net.belvotia.logging.muffero.appender.filter.PriorityFilteredAppender;
import net.belvotia.logging.muffero.layout.Layout;
import net.belvotia.logging.muffero.layout.PatternLayout;

class DefaultPropertyObjectLoader extends CompoundPropertyObjectLoader {
	public DefaultPropertyObjectLoader() {
		addLoader(new SimplePropertyObjectLoader<PatternLayout>(PatternLayout.class) {
			@Override
			public PatternLayout load(Map<String, String> configuration, PropertyConfigContext ctx) throws LoggingException {
				// The pattern is passed on unchanged, and a missing key fails instead of falling
				// back to a default pattern.
				String pattern = configuration.get("pattern");
				if (pattern == null) {
					throw new LoggingException("No pattern provided for Layout: " + PatternLayout.class.getName());
				}
				return new PatternLayout(pattern);
			}
		});

		addLoader(new SimplePropertyObjectLoader<ConsoleAppender>(ConsoleAppender.class) {
			@Override
			public ConsoleAppender load(Map<String, String> configuration, PropertyConfigContext ctx) throws LoggingException {
				String layoutClassName = configuration.get("layout");
				if (layoutClassName == null) {
					throw new LoggingException("No layout class provided for ConsoleAppender");
				}
				// The layout value may be a short name defined under muffero.layout or a class
				// name. For a class name, a key such as layout.pattern=%msg%n in this map reaches
				// the layout loader as pattern=%msg%n.
				Layout layout = ctx.loadLayout(layoutClassName, "layout.", configuration);
				return new ConsoleAppender(layout);
			}
		});

		addLoader(new SimplePropertyObjectLoader<FileAppender>(FileAppender.class) {
			@Override
			public FileAppender load(Map<String, String> configuration, PropertyConfigContext ctx) throws LoggingException {
				String fileName = configuration.get("file");
				if (fileName == null) {
					throw new LoggingException("No file name configured for " + FileAppender.class.getName());
				}
				String layoutClass = configuration.get("layout");
				if (layoutClass == null) {
					throw new LoggingException("No layout configured for " + FileAppender.class.getName());
				}
				// The layout is resolved before the encoding is checked, so a bad layout is
				// reported even when the encoding is also bad.
				Layout layout = ctx.loadLayout(layoutClass, "layout.", configuration);
				String encoding = configuration.get("encoding");
				try {
					// Without an encoding key, the constructor without a charset is used.
					if (encoding != null) {
						Charset cs = null;
						try {
							cs = Charset.forName(encoding);
						} catch (IllegalCharsetNameException e) {
							throw new LoggingException("Invalid encoding for " + FileAppender.class.getName(), e);
						} catch (UnsupportedCharsetException e) {
							throw new LoggingException("Invalid encoding for " + FileAppender.class.getName(), e);
						}
						return new FileAppender(new File(fileName), cs, layout);
					} else {
						return new FileAppender(new File(fileName), layout);
					}
				} catch (FileNotFoundException e) {
					// Raised when the FileAppender constructor reports the file as not found.
					throw new LoggingException("Invalid file for " + FileAppender.class.getName(), e);
				}
			}
		});

		addLoader(new SimplePropertyObjectLoader<DatedFileAppender>(DatedFileAppender.class) {
			@Override
			public DatedFileAppender load(Map<String, String> configuration, PropertyConfigContext ctx) throws LoggingException {
				String fileNamePattern = configuration.get("fileNamePattern");
				if (fileNamePattern == null) {
					throw new LoggingException("No file name pattern configured for " + DatedFileAppender.class.getName());
				}
				String layoutClass = configuration.get("layout");
				if (layoutClass == null) {
					throw new LoggingException("No layout configured for " + DatedFileAppender.class.getName());
				}
				Layout layout = ctx.loadLayout(layoutClass, "layout.", configuration);
				// cs stays null when no encoding key is set, and null selects the constructor
				// without a charset below.
				Charset cs = null;
				String encoding = configuration.get("encoding");
				if (encoding != null) {
					try {
						cs = Charset.forName(encoding);
					} catch (IllegalCharsetNameException e) {
						throw new LoggingException("Invalid encoding for " + DatedFileAppender.class.getName(), e);
					} catch (UnsupportedCharsetException e) {
						throw new LoggingException("Invalid encoding for " + DatedFileAppender.class.getName(), e);
					}
				}

				try {
					if (cs == null) {
						return new DatedFileAppender(fileNamePattern, layout);
					} else {
						return new DatedFileAppender(fileNamePattern, cs, layout);
					}
				} catch (IllegalArgumentException e) {
					// An IllegalArgumentException from the DatedFileAppender constructor is
					// reported as a bad fileNamePattern.
					throw new LoggingException("Invalid fileNamePattern for " + DatedFileAppender.class.getName(), e);
				}
			}
		});

		addLoader(new SimplePropertyObjectLoader<RollingDatedFileAppender>(RollingDatedFileAppender.class) {
			@Override
			public RollingDatedFileAppender load(Map<String, String> configuration, PropertyConfigContext ctx) throws LoggingException {
				String keepStr = configuration.get("keep");
				if (keepStr == null) {
					throw new LoggingException("No keep count configured for: " + RollingDatedFileAppender.class.getName());
				}

				// keep is parsed before any other key is read, so a missing or non-numeric count
				// fails first. For example, "7" gives 7, while "7 files" raises
				// NumberFormatException. The parsed value is passed on without a range check here.
				int keep = 0;
				try {
					keep = Integer.parseInt(keepStr);
				} catch (NumberFormatException e) {
					throw new LoggingException("Error parsing keep count: " + keepStr);
				}

				String fileNamePattern = configuration.get("fileNamePattern");
				if (fileNamePattern == null) {
					throw new LoggingException("No file name pattern configured for " + DatedFileAppender.class.getName());
				}
				String layoutClass = configuration.get("layout");
				if (layoutClass == null) {
					throw new LoggingException("No layout configured for " + DatedFileAppender.class.getName());
				}
				// The layout is resolved as for the other appenders, and keep, pattern and layout
				// are all checked before any charset lookup.
				Layout layout = ctx.loadLayout(layoutClass, "layout.", configuration);
				Charset cs = null;
				String encoding = configuration.get("encoding");
				if (encoding != null) {
					try {
						cs = Charset.forName(encoding);
					} catch (IllegalCharsetNameException e) {
						throw new LoggingException("Invalid encoding for " + DatedFileAppender.class.getName(), e);
					} catch (UnsupportedCharsetException e) {
						throw new LoggingException("Invalid encoding for " + DatedFileAppender.class.getName(), e);
					}
				}
				
				try {
					if (cs == null) {
						return new RollingDatedFileAppender(fileNamePattern, layout, keep);
					} else {
						return new RollingDatedFileAppender(fileNamePattern, cs, layout, keep);
					}
				} catch (IllegalArgumentException e) {
					throw new LoggingException("Invalid fileNamePattern for " + DatedFileAppender.class.getName(), e);
				}

			}
		});
		
		addLoader(new SimplePropertyObjectLoader<PriorityFilteredAppender>(PriorityFilteredAppender.class) {
			@Override
			public PriorityFilteredAppender load(Map<String, String> configuration,
					PropertyConfigContext ctx) throws LoggingException {
				String appenderName = configuration.get("appender");
				if (appenderName == null) {
					throw new LoggingException("No appender defined for: " + PriorityFilteredAppender.class.getName());
				}
				// The wrapped appender is loaded before the priority is read, so an error in the
				// nested appender surfaces first. A short name reuses the cached appender from
				// muffero.appender, while a class name takes its settings from the appender.*
				// keys.
				Appender appender = ctx.loadAppender(appenderName, "appender.", configuration);
				String priorityName = configuration.get("priority");
				if (priorityName == null) {
					throw new LoggingException("No priority defined for: " + PriorityFilteredAppender.class.getName());
				}
				Priority p;
				try {
					// The text, already trimmed by PropertyConfigurator, goes to Priority.valueOf
					// as is. A name it rejects with IllegalArgumentException becomes a
					// LoggingException.
					p = Priority.valueOf(priorityName);
				} catch (IllegalArgumentException e) {
					throw new LoggingException("Invalid priority: " + priorityName);
				}
				return new PriorityFilteredAppender(appender, p);
			}
		});

		addLoader(new SimplePropertyObjectLoader<NDCFilteredAppender>(NDCFilteredAppender.class) {
			@Override
			public NDCFilteredAppender load(Map<String, String> configuration,
					PropertyConfigContext ctx) throws LoggingException {
				String appenderName = configuration.get("appender");
				if (appenderName == null) {
					throw new LoggingException("No appender defined for: " + NDCFilteredAppender.class.getName());
				}
				// The nested appender is resolved the same way as for PriorityFilteredAppender.
				Appender appender = ctx.loadAppender(appenderName, "appender.", configuration);
				// The key value is required and passed to NDCFilteredAppender without further
				// checks.
				String ndcKey = configuration.get("key");
				if (ndcKey == null) {
					throw new LoggingException("No key defined for: " + NDCFilteredAppender.class.getName());
				}
				return new NDCFilteredAppender(appender, ndcKey);
			}
		});
	}
}
