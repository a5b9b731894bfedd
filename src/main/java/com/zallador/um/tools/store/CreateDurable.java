/*
 * Command-line tool that adds one durable of a chosen type to an existing channel. initialise
 * opens the session, takes the server URL, channel name, durable name and type code out of the
 * argument map, maps the code to a durable type, looks up the channel and rejects any argument
 * left over. execute then creates the durable attributes and registers them with the channel's
 * durable manager, and close ends the session. A bad type code, a missing channel or an extra
 * argument each end the tool through UMToolCommon.exit during initialise.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.logging.Logger;

/**
 * CreateDurable is a UMTool that creates a Durable on a Channel with the specified name and type.
 */
public class CreateDurable implements UMToolInterface
{
    /** Command line option Strings */
    public static final String RNAME = "rname";
    public static final String CNAME = "channelname";
    public static final String DNAME = "durablename";
    public static final String DTYPE = "durabletype";

    /** Session used to connect to the underlying cluster */
    private nSession session;
    /** The Logger */
    private Logger logger;
    /** The channel to connect to */
    private nChannel channel;
    /** The name of the channel */
    private String cname;
    /** The name of the Durable */
    private String dname;
    /** The type of the Durable to create */
    private nDurableAttributes.nDurableType dtype;

    /**
     * Uses the channel and type resolved in initialise; if nDurableAttributes.create or the
     * durable manager throws nIllegalArgumentException, the error context is logged and the tool
     * exits with IllegalArgument.
     */
    @Override
    public void execute() throws Exception
    {
        try {
            nDurableAttributes attributes = nDurableAttributes.create(dtype, dname);
            channel.getDurableManager().add(attributes);    
        } catch (nIllegalArgumentException e) {
            logger.severe(ErrorCodes.getErrorContext(ErrorCodes.IllegalArgument, e));
            UMToolCommon.exit(ErrorCodes.IllegalArgument);
        }
    }
    
    /**
     * @see com.zallador.um.tools.UMToolInterface#close()
     */
    public void close() throws Exception { nSessionFactory.close(session); }
    
    public static void main(String[] args)
    {
        UMToolCommon.executeTool(new CreateDurable(), args, false);
    }
    
    @Override
    public void initialise(Map<String, String> optArgs, java.util.logging.Logger l) throws Exception
    {
        logger = l;
        String args = optArgs.toString();
        
        // Each required key is removed as it is read, so after these four calls the map holds only
        // unexpected keys for addOptionalArguments to reject.
        session = UMToolCommon.createSession(optArgs.remove(RNAME));
        cname = optArgs.remove(CNAME); // Remove the 1st argument
        dname = optArgs.remove(DNAME); // Remove the 2nd argument
        // The type code is matched case-sensitively: "N" gives Named, "S" gives Shared and "SE"
        // gives Serial; any other code, such as "n" or "X", is logged with code 32 and the tool
        // exits.
        String type = optArgs.remove(DTYPE); // Remove the 3rd argument
        // Get the type of durable to be created
        if(type.equals("N")) dtype = nDurableAttributes.nDurableType.Named;
        else if(type.equals("S")) dtype = nDurableAttributes.nDurableType.Shared;
        else if(type.equals("SE")) dtype = nDurableAttributes.nDurableType.Serial;
        else {
            logger.severe(ErrorCodes.getErrorContext(32, type));
            UMToolCommon.exit(32);
        }
        // Find channel 
        try {
            // findChannel throws nChannelNotFoundException when no channel has that name, and this
            // becomes a ChannelNotFound exit.
            channel = session.findChannel(new nChannelAttributes(cname));
        } catch (nChannelNotFoundException e) {
            logger.severe(ErrorCodes.getDescription(ErrorCodes.ChannelNotFound));
            UMToolCommon.exit(ErrorCodes.ChannelNotFound);
        }
        // Runs last, after all four required keys are gone, so only extra keys remain in the map.
        addOptionalArguments(optArgs); // Add optional arguments
        logger.fine("We have initialised " + getToolName() + " with: " + args);
    }
    
    /**
     * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
     */
    public String[] getToolExamples()
    {
        // The example uses durabletype=N, which initialise maps to a Named durable.
        String [] examples = 
            {getToolName()+" -rname=nsp://localhost:9000 -channelname=channel0 -durablename=durable0 -durabletype=N"};
        return examples;
    }
    
    /**
     * @see com.zallador.um.tools.UMToolInterface#getToolName()
     */
    public String getToolName()
    {
        return "CreateDurable";
    }

    /**
     * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
     */
    public String getToolDescription()
    {
        return getToolName() + " creates a Durable with the specified name and type on the specified channel.";
    }
    
    @Override
    public String getToolCategory()
    {
        return "1. Store tools";
    }

    /**
     * @see com.zallador.um.tools.UMToolInterface#getParameterDescription(java.lang.String)
     */
    public String getParameterDescription(String parameter)
    {
        if (parameter.equals(RNAME)) return "URL of the session to list the details of all the channels within.";
        if (parameter.equals(CNAME)) return "Name of the channel where to create the Durable.";
        if (parameter.equals(DNAME)) return "Name of the Durable to be created.";
        if (parameter.equals(DTYPE)) return "Type of the new Durable\nN - Named\nS - Shared\nSE - Serial";
        return "Unknown Parameter";
    }
    
    /**
     * @see com.zallador.um.tools.UMToolInterface#getNormalisedParameter(java.lang.String)
     */
    public String getNormalisedParameter(String parameter)
    {
        // Case-insensitive match onto the lower-case constants used by getParameterDescription,
        // e.g. "DurableType" becomes "durabletype"; unknown names are returned unchanged.
        if (parameter.equalsIgnoreCase(RNAME)) return RNAME;
        else if (parameter.equalsIgnoreCase(CNAME)) return CNAME;
        else if (parameter.equalsIgnoreCase(DNAME)) return DNAME;
        else if (parameter.equalsIgnoreCase(DTYPE)) return DTYPE;
        else return parameter;
    }

    /**
     * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsRequired()
     */
    @Override
    public String[] getToolArgumentsRequired()
    {
        // All four options are required, and getToolArgumentsOptional is empty.
        return new String[] {RNAME, CNAME, DNAME, DTYPE};
    }

    /**
     * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsOptional()
     */
    @Override
    public String[] getToolArgumentsOptional()
    {
        return new String[0];
    }
    
    /**
     * Rejects any remaining arguments, since the Durable supports no optional arguments
     * @throws nUMToolMustTerminateException 
     */
    private void addOptionalArguments(Map<String, String> argsMap) throws nUMToolMustTerminateException
    {
        // None implemented so far 
        for (java.util.Map.Entry<String, String> param : argsMap.entrySet()) {
            // Any entry left in the map is an unknown keyword: the first one is logged by name and
            // the tool exits with InvalidArgumentKeyword, while an empty map passes without
            // output.
            logger.severe(ErrorCodes.getErrorContext(ErrorCodes.InvalidArgumentKeyword, param.getKey()));
            UMToolCommon.exit(ErrorCodes.InvalidArgumentKeyword);
        }
    }
}
