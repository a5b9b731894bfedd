/*
 * Joins a source channel to a destination store that is looked up by name and may be either a
 * channel or a queue, on the same realm server or on a second one. initialise takes the required
 * keys out of the argument map and parses the optional join settings into a JoinParameters holder.
 * It then rejects any leftover key, opens one or two sessions, finds the source channel, and makes
 * each session aware of the other server's realm when that realm is missing. execute depends on
 * all of this state, so it must follow initialise. It finds the destination, chooses a channel
 * join or a queue join from the destination's channel mode, and for channel targets can also join
 * back the other way. close always closes the host session, and closes the destination session
 * only when a separate one was opened.
 */
package com.zallador.um.tools.store;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nFindResult;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CreateJoin Class for joining a channel to a queue or a channel to a channel
 *
 */
public class CreateJoin implements UMToolInterface {

  /**
   * Option keys accepted on the command line: RNAME, CHAN_HOST and CHAN_DEST are required and the
   * rest are optional, and getNormalisedParameter maps any letter case onto these lowercase
   * spellings.
   */
  public static final String RNAME = "rname";
  static final String CHAN_HOST = "channelhost";
  static final String CHAN_DEST = "channeldest";
  static final String RNAME_DEST = "rnamedest";
  static final String ISROUTED = "routed";
  static final String HOP_COUNT = "hopcount";
  static final String STR_SELECT = "selector";
  static final String PURGE = "allowpurge";
  static final String CREATE_TWO_WAY = "createtwoway";

  /**
   * Literal compared against boolean option values and also quoted as the default in the help
   * text.
   */
  private static final String FALSE_STR = "false";

  private Logger logger;
  /**
   * Session for the rname URL; it supplies the source channel and is always closed by close.
   */
  private nSession hostSession;
  /**
   * When rnamedest is absent this refers to the same object as hostSession, which is why close
   * checks multiSession before closing it.
   */
  private nSession destSession;
  private nChannel hostChannel;
  /**
   * True only when rnamedest was supplied, meaning two separate sessions were opened.
   */
  private boolean multiSession;
  private nChannelAttributes channelDestAttr;
  private nChannelAttributes channelHostAttr;
  /**
   * The argument map after initialise has removed every key it recognised.
   */
  private Map<String, String> optArgs;
  private boolean createTwoWay = false;

  /**
   * Holds the join settings; the field defaults (not routed, no selector, 10 hops, purge allowed)
   * apply when the matching option is absent.
   */
  private class JoinParameters {
    private boolean isRouted = false;
    private String selector = null;
    private int hops = 10;
    private boolean allowPurge = true;
  }

  private JoinParameters joinParams = new JoinParameters();

  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.um.tools.UMToolInterface#execute()
   */
  public void execute() throws Exception {

    // Only one attribute is searched, so results[0] is the entry for the destination name.
    nFindResult[] results = this.destSession.find(new nChannelAttributes[]{channelDestAttr});

    try {
      // channel mode 100: the destination is a channel, otherwise it is a queue
      if (results[0].getAttributes().getChannelMode() == 100) {
        nChannel destC = this.destSession.findChannel(results[0].getAttributes());

        // The forward join from source to destination, which is always made for a channel target.
        hostChannel.joinChannel(destC, joinParams.isRouted, joinParams.hops, joinParams.selector, joinParams.allowPurge);

        // Default 1 way join or 2 way if specified
        if (this.createTwoWay) {
          // The reverse join reuses the same routed, hop, selector and purge settings, so both
          // directions behave alike.
          destC.joinChannel(hostChannel, joinParams.isRouted, joinParams.hops, joinParams.selector, joinParams.allowPurge);
        }

      } else {
        // For a queue target the two-way flag only produces a warning, and the join still runs one
        // way.
        if (this.createTwoWay) {
          logger.warning("Two way join only supported for channel to channel join, channel to queue it is unsupported. createtwoway parameter will be ignored");
        }
        // The queue join call takes no purge argument, so allowpurge=false is refused here rather
        // than dropped without notice.
        checkAllowPurgeTrue();
        nQueue destQ = this.destSession.findQueue(results[0].getAttributes());
        hostChannel.joinChannel(destQ, joinParams.isRouted, joinParams.hops, joinParams.selector);
      }

    } catch (nUnexpectedResponseException uex) {
      // The exception is mapped to a tool error code that both labels the log message and is
      // passed to UMToolCommon.exit.
      int errorCode = ErrorCodes.getErrorType(uex);
      logger.log(Level.SEVERE, ErrorCodes.getDescription(errorCode) + ": " + uex.getMessage(), uex);
      UMToolCommon.exit(errorCode);
    }

    logger.fine(this.getToolName() + " has now executed");
  }

  public static void main(String[] args) {
    UMToolCommon.executeTool(new CreateJoin(), args, false);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.um.tools.UMToolInterface#initialise(java.util.Map, java.util.logging.Logger)
   */
  public void initialise(Map<String, String> optArgs, Logger logger) throws Exception {

    this.logger = logger;
    // Captured before any removal so the final log line shows every argument the caller passed.
    String initParams = optArgs.toString();

    String rname = null;
    String rnameDest = null;
    String channelHostName = null;
    String channelDestName = null;

    // Required keys are removed first, so that by the emptiness check further down only
    // unrecognised keys remain in the map.
    rname = optArgs.remove(RNAME);
    channelHostName = optArgs.remove(CHAN_HOST);
    channelDestName = optArgs.remove(CHAN_DEST);

    this.optArgs = optArgs;

    if (this.optArgs.containsKey(RNAME_DEST)) {
      rnameDest = this.optArgs.remove(RNAME_DEST);
      multiSession = true;
    } else {
      destSession = hostSession;
      multiSession = false;
    }

    // Holds the raw value of the option being parsed so the error message can name it; for
    // example, hopcount=ten makes setHops throw and "ten" is reported. The selector value is not
    // recorded here because setSelector never throws.
    String optArgError = null;
    try {
      if (this.optArgs.containsKey(ISROUTED)) {
        optArgError = this.optArgs.remove(ISROUTED);
        setRouted(optArgError);
      }
      if (this.optArgs.containsKey(HOP_COUNT)) {
        optArgError = this.optArgs.remove(HOP_COUNT);
        setHops(optArgError);
      }

      if (this.optArgs.containsKey(PURGE)) {
        optArgError = this.optArgs.remove(PURGE);
        setPurge(optArgError);
      }

      if (this.optArgs.containsKey(CREATE_TWO_WAY)) {
        optArgError = this.optArgs.remove(CREATE_TWO_WAY);
        setTwoWay(optArgError);
      }

      if (this.optArgs.containsKey(STR_SELECT)) {
        String selectorStr = this.optArgs.remove(STR_SELECT);
        setSelector(selectorStr);
      }
    } catch (nIllegalArgumentException ex) {
      int errorCode = ErrorCodes.getErrorType(ex);
      logger.severe(ErrorCodes.getErrorContext(errorCode, optArgError));
      UMToolCommon.exit(errorCode);
    }

    // Any key left at this point was not recognised, such as a misspelt hopcont=5, and the whole
    // remaining map is reported.
    if (!this.optArgs.isEmpty()) {
      int errorCode = ErrorCodes.InvalidArgumentKeyword;
      logger.severe(ErrorCodes.getErrorContext(errorCode, this.optArgs.toString()));
      UMToolCommon.exit(errorCode);
    }

    // Sessions are opened only after every argument has passed validation.
    hostSession = UMToolCommon.createSession(rname);

    if (multiSession)
      destSession = UMToolCommon.createSession(rnameDest);
    else
      destSession = hostSession;

    channelHostAttr = new nChannelAttributes(channelHostName);
    channelDestAttr = new nChannelAttributes(channelDestName);

    // The source channel is looked up now; the destination is resolved later in execute, where its
    // mode decides the join type.
    hostChannel = hostSession.findChannel(channelHostAttr);

    // Resolve phantom realms in Host
    try {
      // Probes whether the host session knows the destination server's realm. If the lookup fails
      // with error type 4, the realm object is read through the destination session and added to
      // the host session; any other failure propagates out of initialise.
      hostSession.getRealm(destSession.getServerRealmName());
    } catch (Exception e) {
      if (ErrorCodes.getErrorType(e) == 4) {
        nRealm realm = destSession.getRealm(destSession.getServerRealmName());
        hostSession.addRealm(realm);
      } else {
        throw e;
      }
    }

    // Resolve phantom realms in Dest
    try {
      // The mirror step, which makes the destination session aware of the host server's realm in
      // the same way.
      destSession.getRealm(hostSession.getServerRealmName());
    } catch (Exception e) {
      if (ErrorCodes.getErrorType(e) == 4) {
        nRealm realm = hostSession.getRealm(hostSession.getServerRealmName());
        destSession.addRealm(realm);
      } else {
        throw e;
      }
    }

    this.logger.fine("We have initialised " + this.getToolName() + " with: " + initParams);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.um.tools.UMToolInterface#close()
   */
  public void close() throws Exception {
    // If destSession were also closed when it is the same object as hostSession, that one session
    // would be closed twice.
    nSessionFactory.close(hostSession);
    if (multiSession)
      nSessionFactory.close(destSession);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.um.tools.UMToolInterface#getToolName()
   */
  public String getToolName() {
    return "CreateJoin";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.um.tools.UMToolInterface#getToolDescription()
   */
  public String getToolDescription() {
    return this.getToolName() + " joins two channels.";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.um.tools.UMToolInterface#getToolExamples()
   */
  public String[] getToolExamples() {
    // The example uses two different realm URLs so that rnamedest appears alongside the required
    // keys.
    return new String[]{this.getToolName()
        + " -" + RNAME + "=nsp://localhost:9000 -"
        + RNAME_DEST + "=nsp://localhost:8090 -"
        + CHAN_HOST + "=source -"
        + CHAN_DEST + "=destination"};
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.um.tools.UMToolInterface#getToolCategory()
   */
  public String getToolCategory() {
    return "1. Store tools";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsRequired()
   */
  public String[] getToolArgumentsRequired() {
    return new String[]{RNAME, CHAN_HOST, CHAN_DEST};
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.um.tools.UMToolInterface#getToolArgumentsOptional()
   */
  public String[] getToolArgumentsOptional() {
    return new String[]{RNAME_DEST, ISROUTED, HOP_COUNT, STR_SELECT, PURGE, CREATE_TWO_WAY};
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.um.tools.UMToolInterface#getParameterDescription(java.lang.String)
   */
  public String getParameterDescription(String param) {
    if (param.equals(RNAME)) {
      return "URL of the session from which the source channel will be retrieved. Please note that when providing username/password credentials those should be the same as for destination realm.";
    } else if (param.equals(CHAN_HOST)) {
      return "Name of the source channel";
    } else if (param.equals(CHAN_DEST)) {
      return "Name of the destination channel";
    } else if (param.equals(RNAME_DEST)) {
      return "URL of the session from which the destination channel will be retrieved (default is set to be -" + RNAME + ") Please note that when providing username/password credentials those should be the same as for host realm.";
    } else if (param.equals(ISROUTED)) {
      return "Set routed parameter (default is set to be " + FALSE_STR + ")";
    } else if (param.equals(HOP_COUNT)) {
      return "Set maximum number of hops (default is set to be 10)";
    } else if (param.equals(STR_SELECT)) {
      return "Set selector string (default is set to be null)";
    } else if (param.equals(PURGE)) {
      return "Set allowPurge parameter when connecting to a channel (default is set to be true)";
    } else if (param.equals(CREATE_TWO_WAY)) {
      return "Set " + CREATE_TWO_WAY + " parameter to create a two way channel join (default is set to be " + FALSE_STR + ")";
    }

    return "Unknown Parameter";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zallador.um.tools.UMToolInterface#getNormalisedParameter(java.lang.String)
   */
  public String getNormalisedParameter(String param) {
    // Matches ignoring case and returns the canonical key; a name that matches none is returned as
    // given.
    if (param.equalsIgnoreCase(RNAME)) {
      return RNAME;
    } else if (param.equalsIgnoreCase(CHAN_DEST)) {
      return CHAN_DEST;
    } else if (param.equalsIgnoreCase(CHAN_HOST)) {
      return CHAN_HOST;
    } else if (param.equalsIgnoreCase(RNAME_DEST)) {
      return RNAME_DEST;
    } else if (param.equalsIgnoreCase(ISROUTED)) {
      return ISROUTED;
    } else if (param.equalsIgnoreCase(HOP_COUNT)) {
      return HOP_COUNT;
    } else if (param.equalsIgnoreCase(STR_SELECT)) {
      return STR_SELECT;
    } else if (param.equalsIgnoreCase(PURGE)) {
      return PURGE;
    } else if (param.equalsIgnoreCase(CREATE_TWO_WAY)) {
      return CREATE_TWO_WAY;
    }
    return param;
  }

  private void setRouted(String routed) throws nIllegalArgumentException {
    // Only the exact lowercase strings "true" and "false" are accepted; "TRUE" or "yes" throws
    // nIllegalArgumentException.
    if (routed.equals("true"))
      this.joinParams.isRouted = true;
    else if (routed.equals(FALSE_STR))
      this.joinParams.isRouted = false;
    else {
      throw new nIllegalArgumentException();
    }
  }

  private void setSelector(String selector) {
    this.joinParams.selector = selector;
  }

  private void setHops(String hopCount) throws nIllegalArgumentException {
    int hops;
    try {
      // Any value Integer.parseInt accepts is stored as given, for example "0" or "-1", while a
      // non-numeric value such as "ten" becomes nIllegalArgumentException.
      hops = Integer.parseInt(hopCount);
      this.joinParams.hops = hops;
    } catch (NumberFormatException nfe) {
      throw new nIllegalArgumentException();
    }
  }

  private void setPurge(String purge) throws nIllegalArgumentException {
    if (purge.equals("true"))
      this.joinParams.allowPurge = true;
    else if (purge.equals(FALSE_STR))
      this.joinParams.allowPurge = false;
    else {
      throw new nIllegalArgumentException();
    }
  }

  /**
   * Applies the same strict "true"/"false" rule as setRouted to the two-way flag.
   */
  private void setTwoWay(String twoWay) throws nIllegalArgumentException {
    if (twoWay.equals("true"))
      this.createTwoWay = true;
    else if (twoWay.equals(FALSE_STR))
      this.createTwoWay = false;
    else {
      throw new nIllegalArgumentException();
    }
  }

  private void checkAllowPurgeTrue() throws nUMToolMustTerminateException {
    // Reached only on the queue path, where it reports the rejected "false" value under the
    // IllegalArgument code.
    if (!this.joinParams.allowPurge) {
      int errorCode = ErrorCodes.IllegalArgument;
      logger.severe(ErrorCodes.getErrorContext(errorCode, FALSE_STR));
      UMToolCommon.exit(errorCode);
    }
  }
}
