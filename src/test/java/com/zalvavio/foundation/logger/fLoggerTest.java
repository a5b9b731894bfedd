/*
 * Tests the logger's level filtering across its output stream, history and listeners, the
 * level-based facade that shares the foundation logger, and size-based file rolling under three
 * log-manager modes. The log level, default file size and roll depth are static, so each test
 * changes JVM-wide state and the @AfterEach hook puts it back before the next test runs. Every
 * test writes its log files into its own temporary directory, and the asserted strings are matched
 * by their ends, so a prefix the logger adds to each line doesn't matter.
 */
package com.zalvavio.foundation.logger;

import static org.junit.jupiter.api.Assertions.*;

import com.zalvavio.foundation.fConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class fLoggerTest
{
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so the log files of
     * one test never meet another's.
     */
    @TempDir
    Path dir;

    @AfterEach
    void restoreStatics()
    {
        // These statics are shared by every fLogger instance, so a test that shrank the size or
        // depth would otherwise roll the files of later tests; the level is reset to sOff as well.
        fLogger.sDefaultLogSize = 100000000;
        fLogger.sRolledLogFileDepth = 10;
        fLogger.setLogLevel(fLogger.sOff);
    }

    @Test
    void levelFiltersOutputHistoryAndListeners()
    {
        fLogger logger = fLogger.getInstance(dir.resolve("levels.log").toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        logger.setOut(new PrintStream(out, true));
        List<Integer> levels = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        // Only the leveled report overload records anything, so the assertions see the level each
        // message passed with.
        fLogListener listener = new fLogListener()
        {
            public void report(String message)
            {
            }

            public void report(int level, String message)
            {
                levels.add(level);
                lines.add(message);
            }
        };
        logger.addListener(listener);
        // With the threshold at sWarn, the sInfo line is dropped and the sError line passes; a
        // message reported at sOff is dropped too, as the assertions below expect.
        fLogger.setLogLevel(fLogger.sWarn);

        logger.report(fLogger.sInfo, "info-line");
        logger.report(fLogger.sError, "error-line");
        logger.report(fLogger.sOff, "off-line");
        // A Throwable is written with its stack trace, so the stream gets lines starting with a
        // tab and "at", one of which names this test class.
        logger.report(fLogger.sWarn, new IllegalStateException("boom"));

        String text = out.toString();
        assertFalse(text.contains("info-line"));
        assertFalse(text.contains("off-line"));
        assertTrue(text.contains("error-line"));
        assertTrue(text.contains("\tat " + getClass().getName()), "stack trace written to the stream");
        // Listeners get only the messages that passed the filter, in report order: the error line,
        // then the warn-level exception.
        assertEquals(List.of(fLogger.sError, fLogger.sWarn), levels);
        assertTrue(lines.get(0).endsWith("error-line"));

        // History holds the same two passed entries newest first, and for the exception it keeps
        // the Throwable's toString line rather than the trace.
        String[] history = logger.getHistory();
        assertEquals(2, history.length);
        assertTrue(history[0].endsWith("java.lang.IllegalStateException: boom"), "newest first");
        assertTrue(history[1].endsWith("error-line"));

        // Once removed, the listener gets no more calls, so its count stays at two even for an
        // error line.
        logger.delListener(listener);
        logger.report(fLogger.sError, "unheard");
        assertEquals(2, levels.size());
    }

    @Test
    void defaultLoggingRunsOverTheSharedFLogger()
    {
        fLogging log = fLoggingFactory.getLogger("test");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The facade runs over the shared fLogger, so after redirection fConstants.logger writes
        // into the same buffer and the INFO level set here is the level it reports.
        fLoggerUtils.redirectLogger(log, new PrintStream(out, true));
        log.setLogLevel(fLogLevel.INFO);

        assertEquals(fLogLevel.INFO, log.getLogLevel());
        assertEquals(fLogLevel.INFO, fConstants.logger.getLogLevel());
        assertTrue(log.isInfoEnabled());
        assertFalse(log.isDebugEnabled());
        // At an INFO threshold the test expects LOG to pass and OFF never to pass.
        assertTrue(log.canLog(fLogLevel.LOG));
        assertFalse(log.canLog(fLogLevel.OFF));

        log.debug("debug-line");
        fConstants.logger.warn("foundation-line");
        log.report(fLogLevel.OFF, "off-line");
        // The cause's toString line is written along with the message.
        log.report(fLogLevel.ERROR, "error-line", new RuntimeException("cause"));

        String text = out.toString();
        assertFalse(text.contains("debug-line"));
        assertFalse(text.contains("off-line"));
        assertTrue(text.contains("foundation-line"), "fConstants.logger shares the redirected output");
        assertTrue(text.contains("error-line"));
        assertTrue(text.contains("java.lang.RuntimeException: cause"));

        // valueFrom maps ints to levels: -1 gives TRACE, the sWarn constant gives WARN, and 9
        // gives OFF.
        assertEquals(fLogLevel.TRACE, fLogLevel.valueFrom(-1));
        assertEquals(fLogLevel.WARN, fLogLevel.valueFrom(fLogger.sWarn));
        assertEquals(fLogLevel.OFF, fLogLevel.valueFrom(9));
    }

    @Test
    void fileRollsAtSizeKeepingVersionsAndWholeLines() throws IOException
    {
        Path file = dir.resolve("roll.log");
        fLogger logger = fLogger.getInstance(file.toString());
        // Mode "2" keeps numbered copies, .1 and .2, as the checks below show.
        fLogger.setLogManager("2");
        fLogger.sRolledLogFileDepth = 2;
        // A depth of 2 and a 300-byte limit make forty short lines roll the file several times.
        fLogger.sDefaultLogSize = 300;
        fLogger.setLogLevel(fLogger.sInfo);
        // Each new file starts with the HELLO line and each file being closed ends with the BYE
        // line.
        logger.registerRollListener(new fLogRollListener()
        {
            public List<String> logFileOpening()
            {
                return List.of("HELLO");
            }

            public List<String> logFileClosing()
            {
                return List.of("BYE");
            }
        });

        for (int i = 0; i < 40; i++)
            logger.report(fLogger.sInfo, "line-" + i);

        assertTrue(Files.exists(Path.of(file + ".1")));
        assertTrue(Files.exists(Path.of(file + ".2")));
        // The depth caps the numbered copies, so with depth 2 no .3 file appears.
        assertFalse(Files.exists(Path.of(file + ".3")), "only LogFileDepth versions are kept");
        // Every line must end in one whole entry or header, so a roll never splits a line across
        // two files.
        for (String name : List.of(file.toString(), file + ".1", file + ".2"))
            for (String line : Files.readAllLines(Path.of(name)))
                assertTrue(line.matches(".*(line-\\d+|HELLO|BYE)"), "split line: " + line);
        List<String> rolled = Files.readAllLines(Path.of(file + ".1"));
        assertTrue(rolled.get(0).endsWith("HELLO"));
        assertTrue(rolled.get(rolled.size() - 1).endsWith("BYE"));
        // A rolled file may run up to 100 bytes over the 300-byte limit, which leaves room for
        // whole lines and the BYE footer.
        assertTrue(Files.size(Path.of(file + ".1")) < 300 + 100);
        assertTrue(Files.readString(file).contains("line-39"));

        // A manual roll moves the current file to .1 and starts a new file that holds only the
        // HELLO header.
        logger.rollFile();
        List<String> fresh = Files.readAllLines(file);
        assertEquals(1, fresh.size());
        assertTrue(fresh.get(0).endsWith("HELLO"));
        assertTrue(Files.readString(Path.of(file + ".1")).contains("line-39"));

        // Mode "0" moves the current file to a single .old copy instead of numbering it.
        fLogger.setLogManager("0");
        logger.rollFile();
        assertTrue(Files.readString(Path.of(file + ".old")).contains("HELLO"));

        // Mode "1" renames the file with a suffix matched by the pattern below.
        fLogger.setLogManager("1");
        logger.rollFile();
        // The stream from Files.list holds the directory open until closed, hence
        // try-with-resources.
        try (var files = Files.list(dir))
        {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().matches("roll\\.log_\\d{4}-\\d\\d-\\d\\d_.*")));
        }
    }
}
