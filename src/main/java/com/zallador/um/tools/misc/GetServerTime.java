/*
 * Command-line tool that connects to a realm and logs the server's current time. initialise takes
 * the realm URL and refuses any other argument. execute opens the session and reads the time, and
 * close closes the session and then exits.
 */
package com.zallador.um.tools.misc;

import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;

import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This tool connects to the determined Realm Server and
 * gets its current time.
 *
 */
public class GetServerTime implements UMToolInterface
{

    public static final String RNAME = "rname";

    private Logger logger;
    private nSession session;
    /**
     * Realm URL taken from the arguments; it stays null when rname was not supplied.
     */
    private String realmName;

    @Override
    public String getToolName()
    {
        return "GetServerTime";
    }

    @Override
    public String getToolDescription()
    {
        return "Gets the current time from server";
    }

    @Override
    public String[] getToolExamples()
    {
        String example = getToolName()+" -"+RNAME+"=nsp://localhost:9000";
        return new String[] {example};
    }

    @Override
    public String getToolCategory()
    {
        return "11. Misc";
    }

    @Override
    public String[] getToolArgumentsRequired()
    {
        return new String[]{RNAME};
    }

    @Override
    public String[] getToolArgumentsOptional()
    {
        return new String[0];
    }

    @Override
    public String getNormalisedParameter(String s)
    {
        if(s.equalsIgnoreCase(RNAME))
        {
            return RNAME;
        }
        else
        {
            return s;
        }
    }

    @Override
    public String getParameterDescription(String s)
    {
        if(s.equalsIgnoreCase(RNAME))
        {
            return "Connection URL to the realm from where the current time is retrieved";
        }
        else
        {
            return "Unknown parameter";
        }
    }

    @Override
    public void initialise(Map<String, String> parameters, Logger logger) throws Exception
    {
        this.logger = logger;
        realmName = parameters.remove(RNAME);

        // Any key left after rname is removed is invalid. Each one is logged at fine level before
        // the tool exits with InvalidArgumentKeyword.
        if(!parameters.isEmpty())
        {
            int errorcode = ErrorCodes.InvalidArgumentKeyword;
            for(Map.Entry<String, String> entry : parameters.entrySet())
            {
                logger.fine(ErrorCodes.getErrorContext(errorcode, entry.getKey()));
            }
            UMToolCommon.exit(errorcode);
        }
    }

    @Override
    public void execute() throws Exception
    {
        // The session is opened here rather than in initialise, so it exists only once execute has
        // run.
        session = UMToolCommon.createSession(realmName);
        long timeNow = session.getServerTime();

        // Date takes milliseconds since the epoch, so the server value is read in that unit, and
        // toString prints it in the local default time zone.
        Date now = new Date(timeNow);

        logger.info("Server Time : "+ now.toString());
    }

    @Override
    public void close() throws Exception
    {
        nSessionFactory.close(session);
        // Exit code 0 is requested only after the session has been closed.
        UMToolCommon.exit(0);
    }
}
