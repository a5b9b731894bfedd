/*
 * Runs both logging adapters, each chosen by class name through fLoggingFactory, over their host
 * libraries. Checks what reaches the rolling files, the listeners and the history. configureHosts
 * points both hosts at the temporary directory before any test. adapter() and file() give each
 * test its logger and the file text it checks. Each adapter's tests share one rolling file, so
 * every test writes text with its own suffix and looks only for that text.
 */
package com.zallador.um.extensions.logger;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.zallador.um.extensions.logger.log4j2.Log4J2Adapter;
import com.zallador.um.modules.log.LogListener;
import com.zallador.um.modules.log.Logger;
import com.zallador.um.modules.transport.ClientContextBuilderFactory;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.logger.fLogRollListener;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.slf4j.LoggerFactory;

/** Both adapters in their hosts (this package's log4j2.xml and logback.xml: a rolling file on root at DEBUG). */
class LoggerAdaptersTest
{
    /**
     * The adapter's class name as getClass().getName() gives it; adapter() compares against it and
     * file() uses it to choose the file names.
     */
    private static final String LOG4J2 = "com.zallador.um.extensions.logger.log4j2.Log4J2Adapter";
    private static final String LOGBACK = "com.zallador.um.extensions.logger.logback.LogbackAdapter";

    @TempDir
    static Path dir;

    @BeforeAll
    static void configureHosts() throws Exception
    {
        Logger.getLogger(); // the module Logger starts over the default fLogging (no adapter named)
        // Reconfigured rather than configured on first use, as another test may have started them
        System.setProperty("umtest.logdir", dir.toString());
        ((org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(Log4J2Adapter.class.getClassLoader(), true))
            .setConfigLocation(LoggerAdaptersTest.class.getResource("log4j2.xml").toURI());
        // reset drops the configuration logback already has before Joran reads logback.xml, so
        // only that file's appenders write.
        LoggerContext logback = (LoggerContext) LoggerFactory.getILoggerFactory();
        logback.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(logback);
        configurator.doConfigure(LoggerAdaptersTest.class.getResource("logback.xml"));
    }

    private static fLogging adapter(String adapterClass, String name)
    {
        // The property is set only around this call and cleared next, so no other factory call
        // takes this adapter.
        System.setProperty(fLoggingFactory.LOGGER_ADAPTER_CLASS, adapterClass);
        fLogging log = fLoggingFactory.getLogger(name); // never throws: falls back to the default
        System.clearProperty(fLoggingFactory.LOGGER_ADAPTER_CLASS);
        // getLogger falls back instead of throwing, so this check is what shows the named adapter
        // was really made.
        assertEquals(adapterClass, log.getClass().getName());
        return log;
    }

    private static String file(String adapterClass, boolean rolled) throws IOException
    {
        // rolled picks the file that holds the older lines after the first rollLog: LOGBACK with
        // rolled true reads lb.1.log, with false lb.log.
        String name = adapterClass.equals(LOG4J2) ? (rolled ? "l4j-1.log" : "l4j.log") : (rolled ? "lb.1.log" : "lb.log");
        return Files.readString(dir.resolve(name));
    }

    /**
     * Records each listener call's level and trimmed message; a call without a level is recorded
     * with level -1.
     */
    private static final class Heard implements fLogListener
    {
        final List<Integer> levels = new ArrayList<>();
        final List<String> lines = new ArrayList<>();
        public void report(String message)
        {
            report(-1, message);
        }
        public void report(int level, String message)
        {
            levels.add(level);
            lines.add(message.trim());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { LOG4J2, LOGBACK })
    void eachLevelReachesTheRollingFileAndTheListenersWithItsLevel(String adapterClass) throws IOException
    {
        fLogging log = adapter(adapterClass, "UM.levels");
        Heard heard = new Heard();
        log.addLogListener(heard);
        for (fLogLevel level : fLogLevel.values())
            log.report(level, level + "-levels");

        // The configured DEBUG (inherited from the root logger) filters TRACE; OFF is never written
        assertEquals(fLogLevel.DEBUG, log.getLogLevel());
        assertTrue(log.isLogEnabled());
        // TRACE and OFF give no listener call either, so six calls arrive and the second one is
        // INFO's.
        assertEquals(List.of(1, 2, 3, 4, 5, 6), heard.levels, "fLogger's sDebug .. sLog");
        assertEquals("[INFO] INFO-levels", heard.lines.get(1), "formatted with the rolling file's layout");
        String file = file(adapterClass, false);
        for (fLogLevel level : fLogLevel.values())
            assertEquals(level != fLogLevel.TRACE && level != fLogLevel.OFF, file.contains(level + "-levels"), level.name());
    }

    // Log4J2Adapter.setLogLevel does nothing by design: its level is the one log4j2.xml sets.
    @Test
    void setLogLevelFiltersTheLogbackLogger() throws IOException
    {
        fLogging log = adapter(LOGBACK, "UM.filter");
        Heard heard = new Heard();
        log.addLogListener(heard);
        log.setLogLevel(fLogLevel.WARN);
        log.info("info-filtered");
        log.warn("warn-kept");
        log.setLogLevel(fLogLevel.FATAL); // FATAL and LOG share logback's ERROR, told apart by marker
        assertEquals(fLogLevel.FATAL, log.getLogLevel());
        log.error("error-filtered");
        log.fatal("fatal-kept");
        log.setLogLevel(fLogLevel.LOG);
        log.fatal("fatal-filtered");
        log.log("log-kept");
        // At WARN, info is dropped and warn (3) kept; at FATAL, error is dropped and fatal (5)
        // kept; at LOG, fatal is dropped and log (6) kept, so FATAL ranks above ERROR and LOG
        // above FATAL.
        assertEquals(List.of(3, 5, 6), heard.levels);
        String file = file(LOGBACK, false);
        assertTrue(file.contains("warn-kept") && file.contains("fatal-kept") && file.contains("log-kept"));
        assertFalse(file.contains("-filtered"));
    }

    @ParameterizedTest
    @ValueSource(strings = { LOG4J2, LOGBACK })
    void rollLogRollsTheFileWritingTheRollListenersLines(String adapterClass) throws IOException
    {
        fLogging log = adapter(adapterClass, "UM.roll");
        fLogRollListener rollLines = new fLogRollListener()
        {
            public List<String> logFileOpening()
            {
                return List.of("OPENING-line");
            }
            public List<String> logFileClosing()
            {
                return List.of("CLOSING-line");
            }
        };
        // Its lines are written at the roll: CLOSING-line ends the file being rolled, OPENING-line
        // starts the new one.
        log.addRollListener(rollLines);
        log.info("before-roll");
        log.rollLog();
        log.info("after-roll");
        // Removed so later rolls of this logger do not write these lines.
        log.deleteRollListener(rollLines);
        String rolled = file(adapterClass, true);
        String current = file(adapterClass, false);
        // stripTrailing drops the line end after the closing line, which must be the last text in
        // the rolled file.
        assertTrue(rolled.contains("before-roll") && rolled.stripTrailing().endsWith("CLOSING-line"), rolled);
        assertTrue(current.startsWith("OPENING-line") && current.contains("after-roll"), current);
        assertFalse(current.contains("before-roll"));
    }

    @ParameterizedTest
    @ValueSource(strings = { LOG4J2, LOGBACK })
    void historyReturnsTheLastTwentyLinesNewestFirst(String adapterClass)
    {
        fLogging log = adapter(adapterClass, "UM.history");
        for (int i = 0; i < 25; i++)
            log.info("history-" + i);
        // 25 lines are written but the history holds 20, newest first: history[0] is history-24
        // and history[19] is history-5, while history-0 to history-4 are gone.
        String[] history = log.getHistory();
        assertEquals(20, history.length);
        for (int i = 0; i < 20; i++)
            assertEquals("[INFO] history-" + (24 - i), history[i].trim());
    }

    @Test
    void moduleLoggerListenerReceivesTheTransportsAndTheFoundationsLines()
    {
        List<String> heard = new ArrayList<>();
        LogListener listener = new LogListener()
        {
            public void log(Throwable t)
            {
                heard.add(t.toString());
            }
            public void log(String message)
            {
                heard.add(message);
            }
        };
        // The foundation logger is raised to INFO so its info line passes, and set back to OFF
        // once the listener is removed.
        fConstants.logger.setLogLevel(fLogLevel.INFO);
        Logger.getLogger().addLogListener(listener);
        ClientContextBuilderFactory.getBuilder("tcp://localhost:9000?nosuchparam=1");
        fConstants.logger.info("foundation-line");
        // A class that does not exist makes the factory warn and return the default logger, whose
        // lines the listener also hears.
        System.setProperty(fLoggingFactory.LOGGER_ADAPTER_CLASS, "no.such.Adapter");
        fLogging fallback = fLoggingFactory.getLogger("UM.fallback"); // unknown class: the default, after a warning
        System.clearProperty(fLoggingFactory.LOGGER_ADAPTER_CLASS);
        fallback.info("fallback-line");
        Logger.getLogger().delLogListener(listener);
        fConstants.logger.setLogLevel(fLogLevel.OFF);
        assertTrue(heard.get(0).startsWith("Parameter <nosuchparam> not part of the configuration object"), heard.get(0));
        assertTrue(heard.get(1).endsWith("foundation-line"), heard.get(1));
        assertTrue(heard.get(2).contains("Failed to create logger adapter no.such.Adapter for UM.fallback"), heard.get(2));
        // The fallback line is checked as the last line heard, as more may come between it and the
        // warning; on failure all lines are shown.
        assertTrue(heard.get(heard.size() - 1).endsWith("fallback-line"), String.join("\n", heard));
    }
}
