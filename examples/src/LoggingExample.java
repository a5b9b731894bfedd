import com.zallador.um.modules.log.LogListener;
import com.zallador.um.modules.log.Logger;
import com.zallador.um.modules.transport.ClientContextBuilderFactory;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogRollListener;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

import java.io.IOException;
import java.util.List;

/**
 * Logs through the UM logging API. The module Logger hands the lines the UM modules log to the
 * application's listener. An fLogging from fLoggingFactory runs over the log4j2 or logback adapter
 * named by -Dcom.zallador.um.log.LoggerAdapterClass, writing to the rolling file logs/um.log that
 * ../logging/log4j2.xml or logback.xml sets up; without that property it runs over the foundation's
 * own logger, whose lines also reach the module Logger's listener.
 */
public class LoggingExample
{
    public static void main(String[] args)
    {
        Logger.getLogger().addLogListener(new LogListener()
        {
            public void log(String message)
            {
                System.out.println("module listener: " + message.trim());
            }

            public void log(Throwable t)
            {
                System.out.println("module listener: " + t);
            }
        });
        // The transport reports a parameter it does not know through the module Logger
        ClientContextBuilderFactory.getBuilder("tcp://localhost:9000?nosuchparam=1");

        fLogging log = fLoggingFactory.getLogger("com.zallador.um.example");
        System.out.println("logging through " + log.getClass().getSimpleName());
        log.setLogLevel(fLogLevel.INFO); // log4j2 takes its level from log4j2.xml instead
        log.addRollListener(new fLogRollListener()
        {
            public List<String> logFileOpening()
            {
                return List.of("--- example log opened ---");
            }

            public List<String> logFileClosing()
            {
                return List.of("--- example log closed ---");
            }
        });

        log.debug("not written: below INFO");
        log.info("transport started");
        log.warn("connection slow", new IOException("read timed out"));
        log.rollLog();
        log.error("connection lost");

        System.out.println("history, newest first:");
        for (String line : log.getHistory())
            System.out.println("  " + line.trim());
        log.close();
    }
}
