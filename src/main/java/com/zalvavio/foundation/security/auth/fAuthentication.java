/*
 * Checks a user name and password, or a SagCredentials object, against either a JAAS login module
 * or a directory adapter, and decides whether a subject is exempt from further checks. The backend
 * is fixed by configuration read once at class load: a non-null JAASKEY selects JAAS, otherwise
 * the directory adapter is used when authentication is enabled. Both authenticate overloads either
 * return the accepted user name in lower case or throw fAuthenticationException. The exempt-user
 * list is read from a file during static initialisation and shared by every isNotExempt call.
 */
package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.drivers.fSubjectHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.Defs;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Set;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class fAuthentication {
    /**
     * <p>
     * Static flag indicating that the authentication mode is enabled (default:
     * disabled).
     * </p>
     * <p>
     * The method of authentication used (JAAS or Directory) is passively
     * determined by whether the JAASKEY is set or not.
     * </p>
     */
    public static final boolean authenticationEnabled =
            "Y".equalsIgnoreCase(fSystemConfiguration.getProperty("Nirvana.auth.enabled", "N"));

    /**
     * <p>
     * Static flag indicating that the authentication mode is mandatory
     * (default: disabled).
     * </p>
     */
    public static final boolean authenticationMandatory = "Y".equalsIgnoreCase(fSystemConfiguration.getProperty("Nirvana.auth.mandatory", "N"))
            && authenticationEnabled; // authentication mandatory makes no sense without authentication enabled

    /**
     * <p>
     * The JAAS key which is used to determine which JAAS module should be used
     * to authenticate users.
     * </p>
     * <p>
     * A null value here indicates that the directory-lookup module should be
     * used instead.
     * </p>
     */
    public static String JAASKEY = fSystemConfiguration.getProperty("Nirvana.auth.server.jaaskey");

    /**
     * Null when no file is configured, the file is "-", or loading failed; isNotExempt then skips
     * the list check. It is initialised before the static block below because static initialisers
     * run in textual order.
     */
    private final static ArrayList<String> exemptUsers = getExemptUsers();

    /**
     * <p>
     * Prefix of user names that are treated as exempt by {@link #isNotExempt(fSubject)}.
     * </p>
     */
    public static final String REALM_EXEMPTION_STRING = "realm-";

    static {
        // Logged once at class load; the exempt list is already loaded here, so its size can be
        // printed.
        fConstants.logger.log("Server Authentication: Enabled=" + authenticationEnabled
                + ", Mandatory=" + authenticationMandatory + ", JAAS-key="
                + JAASKEY + ", SuperUser=" + fDefaultSecureObject.getDefaultSuperUser().getName()
                + ", Exempt=" + (exemptUsers == null ? "n/a" : exemptUsers.size() + "/" + exemptUsers));
    }

    public static boolean isEnabledDirectory() {
        // Directory mode needs authentication enabled and no JAAS key; isJAASEnabled is its exact
        // counterpart under the same enabled flag.
        return authenticationEnabled && JAASKEY == null;
    }

    public static boolean isJAASEnabled() {
        return authenticationEnabled && JAASKEY != null;
    }

    /* *****************************************************************************************/
    public static String authenticate(String user, String password) throws fAuthenticationException,
            IOException {
        // An empty or null name is rejected before any backend is contacted.
        if (user == null || user.length() == 0) {
            throw new fAuthenticationException("Authentication failure - no username supplied.");
        }

        // This tests the key directly rather than isJAASEnabled, so this overload takes the JAAS
        // path whenever a key is configured, even with authentication disabled.
        if (JAASKEY != null) {
            String authenticatedUser = authenticateJAAS(user, password);
            if (authenticatedUser != null) {
                // The name returned is the one taken from the JAAS subject, not the supplied one;
                // for example a principal "Alice" comes back as "alice".
                return authenticatedUser.toLowerCase();
            } else {
                throw new fAuthenticationException("Authentication failure - no authenticated user found.");
            }
        }

        if (isEnabledDirectory()) {
            try {
                // A false result from verifyPassword becomes an exception, so callers only ever
                // see a returned name on success.
                fAdapterDirectory dir = fAdapterDirectory.getInstance();
                if (dir.verifyPassword(user, password))
                    return user.toLowerCase();
                else
                    throw new fAuthenticationException("Authentication failed - directory adapter rejected the username/password.");
            } catch (NamingException e) {
                // Directory naming errors are wrapped; IOException from the adapter propagates
                // unchanged as declared.
                throw new fAuthenticationException(e);
            }
        }

            // Reached only when no JAAS key is set and authentication is disabled.
            throw new fAuthenticationException("Authentication failure - no authentication backend configured.");
    }

    public static String authenticate(SagCredentials credentials) throws fAuthenticationException,
            IOException {
        if (credentials == null)
            throw new fAuthenticationException("Authentication failure - no credentials supplied.");

        // Unlike the string overload, JAAS here also requires the enabled flag, so a configured
        // key with authentication disabled ends in the final exception.
        if (isJAASEnabled()) {
            String authenticatedUser = authenticateJAAS(credentials);
            if (authenticatedUser != null)
                return authenticatedUser.toLowerCase();
            else
                throw new fAuthenticationException("Authentication failure - no authenticated user found.");
        }

        if (isEnabledDirectory()) {
            try {
                String user = credentials.getUserName();
                char[] password = credentials.getPassword();
                // A null password array is passed to the adapter as a null String rather than
                // converted.
                String pass = password == null ? null : new String(password);

                fAdapterDirectory dir = fAdapterDirectory.getInstance();
                if (dir.verifyPassword(user, pass))
                    return user.toLowerCase();
                else
                    throw new fAuthenticationException("Authentication failed - directory adapter rejected the username/password.");
            } catch (NamingException e) {
                throw new fAuthenticationException(e);
            }
        }

            throw new fAuthenticationException("Authentication failure - no authentication backend configured.");
    }

    private static String authenticateJAAS(String username, String password)
            throws fAuthenticationException {
            // Converts to credentials first; a null password makes constructCredentials throw
            // NullPointerException instead of fAuthenticationException.
            return authenticateJAAS(constructCredentials(username, password));
    }

    private static String authenticateJAAS(SagCredentials credentials) throws fAuthenticationException {
        try {
            SagCallbackHandler callbackHandler = new SagCallbackHandler(credentials);
            // The login configuration entry is selected by JAASKEY, and the callback handler feeds
            // the supplied credentials to its modules; a rejected login surfaces as
            // LoginException.
            LoginContext lc = new LoginContext(JAASKEY, callbackHandler);
            lc.login();
            Subject subject = lc.getSubject();

            if (fAuthConstants.sDebug) {
                fConstants.logger.log(Defs.JAASLoginContext2String(lc,
                        credentials.getUserName()));
            }

            // The name is read before logout, because logging out lets the login modules remove
            // their principals from the subject.
            String authenticatedUsername = extractUser(subject);

            lc.logout();

            return authenticatedUsername;
        } catch (LoginException e) {
            // The message carries the user name; the LoginException is kept as the cause.
            throw new fAuthenticationException(
                    "JAAS-Authentication failed on username="
                            + credentials.getUserName(), e);
        }
    }

    /**
     * Returns null when the subject is null or holds no SagUserPrincipal; the callers turn a null
     * result into fAuthenticationException.
     */
    private static String extractUser(Subject subject) {
        if (subject == null) {
            if (fAuthConstants.sDebug)
                fConstants.logger.log("Subject is null - unable to extract user principal.");
            return null;
        }

        if (fAuthConstants.sDebug) {
            // Debug listing covers principals of every type, not only user principals.
            Set<?> principals = subject.getPrincipals();
            if (principals == null || principals.size() == 0) {
                fConstants.logger.log("Found no principals in the JAAS subject.");
            } else {
                fConstants.logger.log("Found the following principals in the JAAS subject:");
                for(Object o : principals) {
                    Principal principal = (Principal) o;
                    fConstants.logger.log(" - " + principal.getName() + " : " + principal.getClass().getName());
                }
            }
        }

        // Only principals of type SagUserPrincipal count towards the result.
        Set<SagUserPrincipal> userPrincipals = subject
                .getPrincipals(SagUserPrincipal.class);
        if (userPrincipals.size() == 0) {
            fConstants.logger.fatal("No user principals found in authentication result.");
            return null;
        }

        // With several user principals, the set's iteration order decides which one is used.
        if (userPrincipals.size() > 1) {
            fConstants.logger.warn("Multiple user principals ["
                    + userPrincipals.size()
                    + "] found in authentication result. Using the first one for authorization.");
        }

        String rawUserPrincipal = userPrincipals.iterator().next().getName();
        // If extractCN yields an empty string, the raw principal name is returned instead.
        String userPrincipal = fSubjectHelper.extractCN(rawUserPrincipal);
        return userPrincipal.isEmpty() ? rawUserPrincipal : userPrincipal;
    }

    /* *****************************************************************************************/

    /**
     * Constructs a credentials object to be used by the {@link SagCallbackHandler} for
     * user name/password authentication in JAAS.
     * @param uname The user name.
     * @param pwd The password.
     * @return The constructed credentials.
     */
    public static SagCredentials constructCredentials(String uname, String pwd) {
        SagCredentials credentials = new SagCredentials();
        credentials.setUserName(uname);
        // The password must be non-null because toCharArray is called on it directly.
        credentials.setPassword(pwd.toCharArray());
        return credentials;
    }

    /* *****************************************************************************************/
    public static boolean isNotExempt(fSubject subj) {
        // Returns false when the name matches a super user or the exempt list (both
        // case-insensitive) or starts with "realm-" (case-sensitive): "realm-x" is exempt,
        // "Realm-x" only if listed.
        boolean isNotExempt = true;
        
        String userName = subj.getName();
        for (fSubject superUser :
        	fDefaultSecureObject.getSuperUsers()) {
        	if(superUser.getName().equalsIgnoreCase(userName)) {
        		isNotExempt = false;
                break;
        	}
        }
        
        if (isNotExempt && userName.startsWith(REALM_EXEMPTION_STRING))
            isNotExempt = false;

        // only even start checking if the user has not been excluded yet
        if (isNotExempt && exemptUsers != null) {
            // List entries were trimmed at load, but the subject name is compared untrimmed.
            for (int e = 0; e != exemptUsers.size(); e++) {
                if (exemptUsers.get(e).equalsIgnoreCase(userName)) {
                    isNotExempt = false;
                    break;
                }
            }
        }
        return isNotExempt;
    }

    private static ArrayList<String> getExemptUsers() {
        // Nirvana.auth.exempt takes precedence; the security definition file is the fallback, and
        // "-" disables the list.
        String exemptDefFile = fSystemConfiguration.getProperty("Nirvana.auth.exempt");
        if (exemptDefFile == null)
            exemptDefFile = fSystemConfiguration.getProperty("SECURITYFILE"); // use the security definition file
        if (exemptDefFile == null || exemptDefFile.equals("-"))
            return null;

        ArrayList<String> exemptUsers = new ArrayList<String>();
        try {
            FileInputStream fIS = new FileInputStream(exemptDefFile);
            InputStreamReader fIR = null;

            try {

                fIR = new InputStreamReader(fIS);
                // Reads with a 4096-character buffer, using the platform default charset because
                // no charset is given to the reader.
                BufferedReader buffer = new BufferedReader(fIR, 0x1000);
                String line = null;

                while ((line = buffer.readLine()) != null) {
                    line = line.trim();
                    // Every line is kept after trimming, so blank lines become empty entries.
                    exemptUsers.add(line);
                }
            } finally {
                // The reader is closed first, and the underlying stream is closed even if creating
                // the reader failed.
                if (fIR != null)
                    fIR.close();
                fIS.close();
            }
        } catch (Throwable e) {
            fConstants.logger.error("Failed to load exempt users from " + exemptDefFile + " - " + e);
            // Any failure discards the partly read list, so exemption checks fall back to super
            // users and the prefix only.
            exemptUsers = null;
        }
        return exemptUsers;
    }

}
