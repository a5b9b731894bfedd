/*
 * Defines the integer exit codes the tools return to the shell and translates between those codes,
 * exceptions and readable text. getErrorType walks an ordered instanceof chain to turn a caught
 * exception into a code, and getDescription turns a code into its fixed message. The
 * getErrorContext overloads build on getDescription by inserting the offending argument or by
 * appending the exception's message in brackets. The codes are plain int constants, and the switch
 * in getDescription repeats the same numbers as literals, so both must change together when a code
 * is added or renumbered.
 */
package com.zallador.um.tools;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDuplicateJoinException;
import com.zalvavio.nirvana.client.nExceededLimitException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmInUseException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionAlreadyInitialisedException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nTransactionIncompleteException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.client.nUnknownTransactionIdException;
import com.zalvavio.nirvana.client.nUserNotSubscribedException;
import com.zalvavio.nirvana.nAdminAPI.nAdminIllegalArgumentException;
import com.zalvavio.nirvana.nAdminAPI.nBaseAdminException;
import com.zallador.um.tools.diagnostic.collector.CollectorException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.InvalidSelectorException;
import javax.naming.NamingException;

/**
 * All members are static and the class holds no state.
 */
public class ErrorCodes
{

    /**
     * No error - Exit to system without error
     */
    public static final int Success             = 0;

    /**
     * Unknown Realm
     */
    public static final int UnknownRealm        = 1;

    /**
     * Realm already bound on server
     */
    public static final int RealmAlreadyBound   = 2;

    /**
     * Failed to reach Realm
     */
    public static final int RealmNotReachable   = 3;

    /**
     * Realm could not be found on the server
     */
    public static final int RealmNotFound       = 4;

    /**
     * Realm is already in use on the server
     */
    public static final int RealmAlreadyInUse   = 5;

    /**
     * User not authorised to connect to server
     */
    public static final int RealmNotAuthorised  = 6;

    /**
     * Session is not connected
     */
    public static final int SessionNotConnected = 7;

    /**
     * Session already initialised
     */
    public static final int SessionAlreadyInitialised = 8;

    /**
     * Session is paused
     */
    public static final int SessionPaused             = 9;

    /**
     * Channel not found on remote server
     */
    public static final int ChannelNotFound     = 10;

    /**
     * Channel already exists on remote server
     */
    public static final int ChannelAlreadyExists = 11;

    /**
     * Illegal/incorrect channel mode for this operation
     */
    public static final int IllegalChannelMode  = 12;

    /**
     * Illegal/incorrect channel type for this operation
     */
    public static final int IllegalChannelType  = 13;

    /**
     * Channel already joined
     */
    public static final int DuplicateJoin       = 14;

    /**
     * Name does not exist on the channel
     */
    public static final int NameNotFound        = 15;

    /**
     * Name already bound on this channel
     */
    public static final int NameAlreadyBound    = 16;

    /**
     * User is already subscribed on the channel
     */
    public static final int UserAlreadySubscribed = 17;

    /**
     * User is not subscribed on the channel
     */
    public static final int UserNotSubscribed   = 18;

    /**
     * User did not supply enough custom realm names to form a cluster
     */
    public static final int InsufficientClusterRNames = 19;

    // Nirvana Client Exceptions
    public static final int RequestTimedOut     = 22;

    /**
     * Codes 22 to 30 group failures raised by the messaging client. Codes 20 and 21 have no
     * constant, so getDescription reports them with its default text.
     */
    public static final int UnexpectedResponse  = 23;

    public static final int TransactionIncomplete = 24;

    public static final int TransactionNoSuchTXID = 25;

    /**
     * Returned for nExceededLimitException; its description refers to the number of events in a
     * transaction exceeding the set limit.
     */
    public static final int TransactionExceededLimit = 26;

    /**
     * Returned for nSecurityException. RealmNotAuthorised (6) is a separate code with its own
     * description.
     */
    public static final int Security            = 27;

    public static final int NameSpaceConflict   = 28;

    /**
     * Shared by nSelectorParserException and the JMS InvalidSelectorException, so both kinds of
     * selector failure give the same exit code.
     */
    public static final int SelectorParserError = 29;

    public static final int IllegalState        = 30;

    /**
     * Three illegal-argument exception types in getErrorType collapse into this code, and
     * ArgumentParser uses it for malformed tokens.
     */
    public static final int IllegalArgument     = 31;

    /**
     * Code 32 is returned for nInvalidArgumentKeywordException and is also used directly by
     * argument checks such as ErrorCodeHelp.checkArgs, as are 33 and 34.
     */
    public static final int InvalidArgumentKeyword = 32;

    public static final int InsufficientCommandLineArguments = 33;

    public static final int ExcessiveCommandLineArguments = 34;

    public static final int InterfaceNotFound    = 35;

    public static final int IncompatibleZoneMembers = 36;

    public static final int ContainerNotFound     = 37;

    /**
     * Returned for NumberFormatException, that is, for a value that could not be parsed as a
     * number.
     */
    public static final int IllegalArgumentType   = 38;

    /**
     * No branch of getErrorType produces codes 39 to 42.
     */
    public static final int RealmNotClustered     = 39;

    public static final int SecurityGroupNotFound = 40;

    public static final int SecuritySubjectNotFound = 41;

    public static final int ClusterFormationTimeout = 42;

    /*
     * The same codes under the names the cluster tools use.
     */
    public static final int EXIT_CODE_3_INCOMPLETE_SETTINGS = RealmNotReachable;
    public static final int EXIT_CODE_19_SOURCE_RNAME_EQUALS_DESTINATION_RNAME = InsufficientClusterRNames;
    public static final int EXIT_CODE_31_ERROR_WITH_CLUSTER_NAME = IllegalArgument;
    public static final int EXIT_CODE_32_ERROR_WITH_ARGUMENT_SUPPLIED = InvalidArgumentKeyword;
    public static final int EXIT_CODE_39_DELETE_CLUSTER_FAILURE = RealmNotClustered;
    public static final int EXIT_CODE_42_CLUSTER_DID_NOT_FORM = ClusterFormationTimeout;

    /**
     * Codes 43 and 44 are the catch-alls for admin and client exceptions that no earlier, more
     * specific branch of getErrorType matched.
     */
    public static final int BaseAdminException   = 43;

    public static final int BaseClientException  = 44;

    public static final int FileNotFound         = 45;

    public static final int RealmLockDetected    = 46;

    public static final int IllegalPermissionFormat = 47;

    /**
     * Returned for javax.naming.NamingException.
     */
    public static final int JMSError             = 48;
    
    public static final int JoinNotFound         = 49;
    
    /**
     * Codes 50, 53, 54 and 55 have no case in getDescription, so their text is the default
     * "Unknown error".
     */
    public static final int CorruptedFile        = 50;
    
    public static final int InvalidSiteNotDefined = 51;
    
    public static final int InvalidSiteAlreadyDefined = 52;
    
    public static final int InstantiationException = 53;
    
    public static final int CheckNotFound           = 54;
    
    public static final int IllegalAccess          = 55;
    
    /**
     * Returned when getErrorType sees a CollectorException.
     */
    public static final int RealmInformationCollectorFailure = 56;
    
    public static final int PluginAlreadyPresent = 57;
    /**
     * Given parameters / tool combination is unsuitable for the interface type
     */
    public static final int InvalidInterfaceOptions = 252;

    /**
     * The supplied parameter list was not sufficient to fulfill requirements for the tool
     */
    public static final int NotEnoughParametersSupplied = 253;

    /**
     * The given tool identifier was not valid
     */
    public static final int ToolNotFound        = 254;

    /**
     * Unknown error
     */
    public static final int Unknown             = 255;

    /**
     * Maps an exception to its exit code by testing instanceof in a fixed order and returning on
     * the first match, so a subtype must be tested before any of its supertypes or its branch is
     * never reached. For example, NumberFormatException extends IllegalArgumentException, so it is
     * checked first and gives IllegalArgumentType (38) rather than IllegalArgument (31). Anything
     * unmatched is logged and reported as Unknown (255).
     */
    public static int getErrorType(Exception e)
    {
        // The branches for codes 1 to 18 follow the constant order. RealmNotAuthorised (6),
        // IllegalChannelType (13) and InsufficientClusterRNames (19) have no branch of their own.
        if (e instanceof nUnknownRemoteRealmException)
            return UnknownRealm;
        else if (e instanceof nRealmAlreadyBoundException)
            return RealmAlreadyBound;
        else if (e instanceof nRealmUnreachableException)
            return RealmNotReachable;
        else if (e instanceof nRealmNotFoundException)
            return RealmNotFound;
        else if (e instanceof nRealmInUseException)
            return RealmAlreadyInUse;
        else if (e instanceof nSessionNotConnectedException)
            return SessionNotConnected;
        else if (e instanceof nSessionAlreadyInitialisedException)
            return SessionAlreadyInitialised;
        else if (e instanceof nSessionPausedException)
            return SessionPaused;
        else if (e instanceof nChannelNotFoundException)
            return ChannelNotFound;
        else if (e instanceof nChannelAlreadyExistsException)
            return ChannelAlreadyExists;
        else if (e instanceof nIllegalChannelMode)
            return IllegalChannelMode;
        else if (e instanceof nDuplicateJoinException)
            return DuplicateJoin;
        else if (e instanceof nNameAlreadyBoundException)
            return NameAlreadyBound;
        else if (e instanceof nNameDoesNotExistException)
            return NameNotFound;
        else if (e instanceof nChannelAlreadySubscribedException)
            return UserAlreadySubscribed;
        else if (e instanceof nUserNotSubscribedException)
            return UserNotSubscribed;
        // Nirvana Client Exceptions

        else if (e instanceof nRequestTimedOutException)
            return RequestTimedOut;
        else if (e instanceof nUnexpectedResponseException)
            return UnexpectedResponse;
        else if (e instanceof nTransactionIncompleteException)
            return TransactionIncomplete;
        else if (e instanceof nUnknownTransactionIdException)
            return TransactionNoSuchTXID;
        else if (e instanceof nExceededLimitException)
            return TransactionExceededLimit;
        else if (e instanceof nSecurityException)
            return Security;
        else if (e instanceof nNameSpaceConflictException)
            return NameSpaceConflict;
        else if (e instanceof nSelectorParserException)
            return SelectorParserError;
        else if (e instanceof InvalidSelectorException)
            return SelectorParserError;
        else if (e instanceof nIllegalStateException)
            return IllegalState;
        else if (e instanceof NumberFormatException)
            return IllegalArgumentType;
        else if (e instanceof NamingException)
            return JMSError;
        else if (e instanceof nIllegalArgumentException)
            return IllegalArgument;
        else if (e instanceof nAdminIllegalArgumentException)
            return IllegalArgument;
        else if (e instanceof IllegalArgumentException)
            return IllegalArgument;
        else if (e instanceof nInvalidArgumentKeywordException)
            return InvalidArgumentKeyword;
        else if (e instanceof nUMToolMustTerminateException)
        {
            // nUMToolMustTerminateException carries its own exit code, which is returned unchanged
            // rather than mapped.
            return ((nUMToolMustTerminateException) e).getErrorCode();
        }
        else if (e instanceof nBaseAdminException)
        {
            // Reached for any nBaseAdminException that nAdminIllegalArgumentException or an
            // earlier branch did not match.
            return ErrorCodes.BaseAdminException;
        }
        else if (e instanceof nBaseClientException)
        {
            // Client exceptions end here in the same way when none of the more specific branches
            // above matched.
            return ErrorCodes.BaseClientException;
        }
        else if (e instanceof CollectorException)
        {
            // Failures from the diagnostic collector map to 56.
            return ErrorCodes.RealmInformationCollectorFailure;
        }
        else
        {
            // Falls back to a logger named UMTool when UMTools.LOGGER has not been set. The record
            // is logged at Level.ALL, the lowest level value, so a logger publishes it only when
            // its own level is ALL.
            if (UMTools.LOGGER == null)
                Logger.getLogger("UMTool").log(Level.ALL, e.getMessage(), e);
            else
                UMTools.LOGGER.log(Level.ALL, e.getMessage(), e);
            // getDescription describes 255 as an internal Java exception.
            return Unknown;
        }
    }

    /**
     * Gets the specific exit code desciption for IllegalArgument, IllegalArgumentType and InvalidArgumentKeyword errors.<br>
     * for other exit codes default descrpition is returned
     * 
     * @param exitCode
     *            exit code
     * @param argument
     *            the argument that caused the exit code
     * @return the description of the exit code
     */
    public static String getErrorContext(int exitCode, String argument)
    {
        // The outer test limits the switch to the three argument codes, so its default branch is
        // reached only by InvalidArgumentKeyword. For example, (31, "-x") returns "Illegal
        // argument (-x) passed", while (10, "-x") ignores the argument and returns the plain
        // description of 10.
        if (exitCode == IllegalArgumentType || exitCode == IllegalArgument || exitCode == InvalidArgumentKeyword)
        {
            switch (exitCode)
            {
            case IllegalArgumentType:
                return "Argument (" + argument + ") passed was an incorrect type, and cannot be parsed.";

            case IllegalArgument:
                return "Illegal argument (" + argument + ") passed";

            default:
                return "Invalid argument keyword specified (" + argument + "). See usage message for valid keywords.";
            }
        }
        else
        {
            return getDescription(exitCode);
        }
    }

    /**
     * Gets the specific exit code desciption for IllegalArgument, IllegalArgumentType and InvalidArgumentKeyword errors.<br>
     * for other exit codes default descrpition is returned
     * 
     * @param exitCode
     *            exit code
     * @param argument
     *            the argument that caused the exit code
     * @param e
     *            exception object associated with the error
     * @return the description of the exit code
     */
    public static String getErrorContext(int exitCode, String argument, Throwable e)
    {
        // Starts from the argument-aware text and appends the exception message in brackets only
        // when that message is non-empty. e is dereferenced, so it must not be null. For example,
        // (31, "-x", e with message "bad") gives "Illegal argument (-x) passed [bad]".
        StringBuilder errorContext = new StringBuilder(getErrorContext(exitCode, argument));
        if (e.getMessage() != null && e.getMessage().length() > 0)
        {
            errorContext.append(" [").append(e.getMessage()).append("]");
        }
        return errorContext.toString();
    }

    /**
     * Gets the exit code descrpition for the exit code
     * 
     * @param exitCode
     *            exit code
     * @param e
     *            exception object associated with the error
     * @return the description of the exit code
     */
    public static String getErrorContext(int exitCode, Throwable e)
    {
        // Uses the same bracketing as the three-argument form but without argument text, so (27, e
        // with message "denied") gives "Security error. [denied]". A null or empty message leaves
        // just the description.
        StringBuilder errorContext = new StringBuilder(getDescription(exitCode));
        if (e.getMessage() != null && e.getMessage().length() > 0)
        {
            errorContext.append(" [").append(e.getMessage()).append("]");
        }
        return errorContext.toString();
    }

    /**
     * Returns a fixed message for each code through a switch on literal numbers that mirror the
     * constants above. Any code without a case, including negative or out-of-range codes, gets
     * "Unknown error", and msg is set on every path, so the result is never null.
     */
    public static String getDescription(int code)
    {
        String msg = null;
        switch (code)
        {
        // Code 0 is Success.
        case 0:
            msg = "System exited without error.";
            break;

        case 1:
            msg = "Realm unknown. Please check realm is running, or that RName is correct.";
            break;

        case 2:
            msg = "Realm already bound on server.";
            break;

        case 3:
            msg = "Cannot reach realm. Please check realm is running, or that RName is correct.";
            break;

        case 4:
            msg = "No realm with the specified name could be found on the server. Please check realm is running, or that RName is correct.";
            break;

        case 5:
            msg = "Realm already in use in zone/cluster/join.";
            break;

        case 6:
            msg = "User not authorised on this realm node.";
            break;

        case 7:
            msg = "Specified session not connected to the server.";
            break;

        case 8:
            msg = "Specified session is already initialised on the server.";
            break;

        case 9:
            msg = "Specified session paused. Unpause session to continue.";
            break;

        case 10:
            msg = "No channel with the specified name could be found on the server. Please check channel name.";
            break;

        case 11:
            msg = "Channel already exists on server.";
            break;

        case 12:
            msg = "Incorrect channel mode. Check availability of operation on this channel mode.";
            break;

        case 13:
            msg = "Invalid channel type. See usage message for valid channel types.";
            break;

        case 14:
            msg = "Channel already joined.";
            break;

        case 15:
            msg = "Specified name does not exist on the channel.";
            break;

        case 16:
            msg = "Specified name already exists on this channel.";
            break;

        case 17:
            msg = "User already subscribed to the channel.";
            break;

        case 18:
            msg = "User not subscribed to the channel.";
            break;

        // No instanceof branch of getErrorType yields code 19.
        case 19:
            msg = "Insufficient cluster RNames provided. 2 or more servers are required to form a cluster.";
            break;

        // Cases 22 to 30 mirror the client exception branches in getErrorType.
        case 22:
            msg = "Server failed to respond to request; request timed out.";
            break;

        case 23:
            msg = "Unexpected response to request.";
            break;

        case 24:
            msg = "Transaction not completed with the server.";
            break;

        case 25:
            msg = "No transaction found for the TXID.";
            break;

        case 26:
            msg = "Number of events in the transaction exceeds set limit.";
            break;

        case 27:
            msg = "Security error.";
            break;

        case 28:
            msg = "Conflict in namespace.";
            break;

        case 29:
            msg = "Error in selector string parser.";
            break;

        case 30:
            msg = "Illegal state.";
            break;

        case 31:
            msg = "Illegal argument passed.";
            break;

        case 32:
            msg = "Invalid argument keyword specified. See usage message for valid keywords.";
            break;

        case 33:
            msg = "Insufficient command line arguments. See usage message for required arguments.";
            break;

        case 34:
            msg = "Excessive command line arguments. See usage message for required arguments.";
            break;

        case 35:
            msg = "No interface with the specified name could be found on the server. Please check interface name.";
            break;

        case 36:
            msg = "Zone members are incompatible, clustered and non-clustered realms cannot be in the same zone.";
            break;

        case 37:
            msg = "Container by specified name was not found on the specified realm or any realms connected to it.";
            break;

        case 38:
            msg = "Argument passed was an incorrect type, and cannot be parsed.";
            break;

        case 39:
            msg = "Trying to perform a clustered action on an un-clustered realm.";
            break;

        case 40:
            msg = "Security group could not be found by the given name.";
            break;

        case 41:
            msg = "Security subject could not be found with the given user and host.";
            break;

        case 42:
            msg = "Cluster was not formed within the specified time.";
            break;

        case 43:
            msg = "Universal Messaging admin exception.";
            break;

        case 44:
            msg = "Universal Messaging client exception.";
            break;

        case 45:
            msg = "A file which was required for the tool to operate was not found.";
            break;

        case 46:
            msg = "Realm lock file exists, this means the realm is still running or was uncleanly shutdown.";
            break;

        case 47:
            msg = "The format of the supplied subject or group name is incorrect.";
            break;

        case 48:
            msg = "Illegal JMS operation performed.";
            break;

        case 49:
            msg = "Join not found.";
            break;

        case 51:
            msg = "The specified site is not found in the realm";
            break;

        case 52:
            msg = "The specified site is already defined in the realm";
            break;

        case 56:
            msg = "One or more realm information collectors failed.";
            break;
            
        case 57:
            msg = "HelthMonitorPlugin is already present on the same mount path";
            break;

        case 252:
            msg = "The supplied parameters or selected tool are unsuitable for the interface type.";
            break;

        case 253:
            msg = "The supplied parameter list was not adequate to run the selected tool";
            break;

        case 254:
            msg = "A parameter was supplied to select a tool however it is not available";
            break;

        // 255 is the code getErrorType returns for unmatched exceptions. Its text differs from the
        // default text, which covers codes with no case.
        case 255:
            msg = "Internal Java exception.";
            break;

        // For example, getDescription(20) or getDescription(300) lands here.
        default:
            msg = "Unknown error";
            break;
        }

        return msg;
    }

}
