/*
 * Integration tests of the logging library, driven through the SLF4J API. Each test installs its
 * own LoggerContext, attaches appenders to logger configurations, logs through LoggerFactory, and
 * then checks files, captured output or recorded events. Tests that read a log file call
 * context.shutdown() first. restoreContext shuts the context down, unsets it and clears the SLF4J
 * MDC, so no appender, configuration or diagnostic value carries over into another test.
 */
package net.belvotia.logging.muffero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import net.belvotia.logging.muffero.appender.ConsoleAppender;
import net.belvotia.logging.muffero.appender.DatedRollingFileAppender;
import net.belvotia.logging.muffero.appender.FileAppender;
import net.belvotia.logging.muffero.layout.PatternLayout;
import net.belvotia.logging.muffero.layout.PatternParser;

public class LoggingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit 4 creates a new instance for each test method, so each test gets an empty context.
     */
    private final LoggerContext context = new LoggerContext();

    @Before
    public void useOwnContext() {
        // Installed before each test, so loggers obtained through LoggerFactory in that test use
        // this context's configurations.
        LoggerContext.set(context);
    }

    @After
    public void restoreContext() {
        context.shutdown();
        LoggerContext.set(null);
        MDC.clear();
    }

    @Test
    public void slf4jEventsReachTheRootFileAppenderInDefaultPattern() throws Exception {
        File file = tmp.newFile("app.log");
        context.getRootLoggerConfig().addAppender(new FileAppender(file, new PatternLayout(PatternLayout.DEFAULT_PATTERN)));
        MDC.put("job", "7");
        // As in SLF4J, the trailing exception after the two {} arguments is taken as the
        // throwable, so the message reads "sent 3 of 4" and the stack trace follows on lines of
        // its own.
        LoggerFactory.getLogger("a.b").info("sent {} of {}", 3, 4, new IOException("disk full"));
        // Dropped because the root configuration stops at INFO.
        LoggerFactory.getLogger("a.b").debug("below the root's INFO");
        context.shutdown();

        List<String> lines = Files.readAllLines(file.toPath());
        // The default pattern starts with a date using comma-separated milliseconds and then the
        // thread name in brackets; the thread name is quoted because it may contain regex
        // characters.
        String head = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3} \\[" + Pattern.quote(Thread.currentThread().getName()) + "\\] ";
        // After the prefix come INFO followed by two spaces, the logger name, the MDC map in
        // braces and the message.
        assertTrue(lines.get(0), lines.get(0).matches(head + "INFO  a\\.b \\{job=7\\} - sent 3 of 4"));
        assertEquals("java.io.IOException: disk full", lines.get(1));
        // The first stack frame is this test's own class, where the exception was created.
        assertTrue(lines.get(2).trim().startsWith("at " + LoggingTest.class.getName()));
        assertFalse(lines.toString().contains("below"));
    }

    @Test
    public void childConfigsFollowTheirOwnPriorityAndInheritance() {
        RecordingAppender root = new RecordingAppender();
        RecordingAppender own = new RecordingAppender();
        context.getRootLoggerConfig().addAppender(root);
        LoggerConfig child = context.getLoggerConfig("a.b.c").addAppender(own);
        org.slf4j.Logger log = LoggerFactory.getLogger("a.b.c");

        // With no priority of its own and the root at INFO, the child drops d1; once the child is
        // set to DEBUG, d2 reaches its own appender and, through inheritance, the root's.
        log.debug("d1");
        child.setPriority(Priority.DEBUG);
        log.debug("d2");
        assertEquals("d2", own.messages());
        assertEquals("d2", root.messages());
        // The event's stack trace starts at the code that called the SLF4J method, not inside the
        // logging library.
        assertEquals(LoggingTest.class.getName(), own.events.get(0).getStackTrace()[0].getClassName());

        // "a.b" made after "a.b.c" becomes its parent, so its ERROR threshold now applies.
        context.getLoggerConfig("a.b").setPriority(Priority.ERROR);
        // With its own priority cleared the child falls back to ERROR, so w is dropped while e1
        // reaches both appenders.
        child.setPriority(null);
        log.warn("w");
        log.error("e1");
        // Without inheritance, e2 reaches only the child's own appender, so the root's messages
        // stay at "d2 e1".
        child.setInheritFromParent(false);
        log.error("e2");
        assertEquals("d2 e1 e2", own.messages());
        assertEquals("d2 e1", root.messages());
        // The second recorded event is e1, and it keeps its ERROR priority.
        assertEquals(Priority.ERROR, own.events.get(1).getPriority());
    }

    @Test
    public void datedRollingFileAppenderWritesTodaysFileAndTrimsTheOldest() throws Exception {
        // Three dated files match the pattern and other.txt does not, so with a limit of 3 today's
        // new file pushes out only the oldest match.
        for (String name : new String[] {"app-2020-01-01.log", "app-2020-01-02.log", "app-2020-01-03.log", "other.txt"}) {
            tmp.newFile(name);
        }
        // %d{yyyy-MM-dd} in the file name is replaced by the current date in that format.
        String pattern = tmp.getRoot().getAbsolutePath() + "/app-%d{yyyy-MM-dd}.log";
        context.getRootLoggerConfig().addAppender(new DatedRollingFileAppender(pattern, 3, new PatternLayout("%msg%n")));
        LoggerFactory.getLogger("x").info("today");
        context.shutdown();

        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        assertEquals("today", Files.readAllLines(new File(tmp.getRoot(), "app-" + today + ".log").toPath()).get(0));
        // Only the oldest dated file is deleted; the next one and the unrelated file remain.
        assertFalse(new File(tmp.getRoot(), "app-2020-01-01.log").exists());
        assertTrue(new File(tmp.getRoot(), "app-2020-01-02.log").exists());
        assertTrue(new File(tmp.getRoot(), "other.txt").exists());
    }

    @Test
    public void aRestartKeepsTodaysFileAndRelativeOrPlainPatternsWork() throws Exception {
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        File logs = tmp.newFolder("logs");
        File todays = new File(logs, "app-" + today + ".log");
        // Today's file already holds a line, and the assertion below expects both lines, so the
        // appender adds to the file instead of overwriting it.
        Files.write(todays.toPath(), "before the restart\n".getBytes());
        tmp.newFile("logs/app-2020-01-01.log");
        // The pattern is made relative to the working directory, so this case exercises a relative
        // path.
        String relative = new File("").getAbsoluteFile().toPath().relativize(logs.toPath()) + "/app-%d{yyyy-MM-dd}.log";
        // A limit of 1 keeps only today's file, so the older dated file is removed.
        context.getRootLoggerConfig().addAppender(new DatedRollingFileAppender(relative, 1, new PatternLayout("%msg%n")));
        LoggerFactory.getLogger("x").info("after");
        context.shutdown();

        assertEquals("[before the restart, after]", Files.readAllLines(todays.toPath()).toString());
        assertFalse(new File(logs, "app-2020-01-01.log").exists());
        // A pattern with no date and a limit of 0 is expected to construct and shut down without
        // throwing.
        new DatedRollingFileAppender("app.log", 0, new PatternLayout("%msg%n")).shutdown();
    }

    @Test
    public void consoleAppenderPrintsTheLayoutToSystemOut() {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // The finally block restores the real System.out even if building the appender or logging
        // throws.
        System.setOut(new java.io.PrintStream(bytes, true));
        try {
            context.getRootLoggerConfig().addAppender(new ConsoleAppender(new PatternLayout("%priority %msg;")));
            LoggerFactory.getLogger("x").warn("shown");
        } finally {
            System.setOut(out);
        }
        // %priority prints the full name WARNING, and no newline is added because the pattern has
        // no %n.
        assertEquals("WARNING shown;", bytes.toString());
    }

    @Test
    public void anAppenderThatCannotOpenItsFileReportsToTheErrorLogger() {
        List<String> errors = new ArrayList<String>();
        // Errors go into a list instead of being printed, so the test can check the exact message
        // and exception type.
        context.setLoggingErrorLogger((message, throwable) -> errors.add(message + " / " + throwable.getClass().getSimpleName()));
        // The folder "missing" does not exist, so opening the file fails with
        // FileNotFoundException.
        File file = new File(tmp.getRoot(), "missing/app.log");
        context.getRootLoggerConfig().addAppender(new FileAppender(file, new PatternLayout("%msg")));
        LoggerFactory.getLogger("x").error("lost");
        assertEquals("[Error opening log file: " + file.getAbsolutePath() + " / " + FileNotFoundException.class.getSimpleName() + "]",
                errors.toString());
    }

    @Test
    public void patternWidthsPadOnTheirSideAndDatesTakeTheirFormat() {
        // Time 0 fixes the date; the expected year is formatted the same way because it depends on
        // the local time zone.
        LogEvent event = new LogEvent("none", "a.b", Priority.WARNING, "m", null).setTime(0L);
        // A minus pads on the right and a plain width pads on the left ("a.b" at 6 gives "a.b   "
        // and "   a.b"); width 3 does not cut WARNING short, and %ex prints nothing when there is
        // no throwable.
        String text = new PatternLayout("[%-6logger|%6logger|%-3priority|%d{yyyy}|%ex]").format(event);
        String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date(0L));
        assertEquals("[a.b   |   a.b|WARNING|" + year + "|]", text);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownPatternWordIsRefused() {
        // %level is not a word the parser knows, so parse throws IllegalArgumentException.
        new PatternParser("%msg %level").parse();
    }
}
