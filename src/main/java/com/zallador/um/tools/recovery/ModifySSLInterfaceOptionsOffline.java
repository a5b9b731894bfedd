package com.zallador.um.tools.recovery;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.nirvana.nAdmin.nDriverStatus;
import com.zallador.um.tools.ErrorCodes;
import com.zallador.um.tools.UMToolCommon;
import com.zallador.um.tools.UMToolInterface;
import com.zallador.um.tools.nUMToolMustTerminateException;

import java.util.Map;

/**
 * Tool to change SSL-related options on an interface when the realm is offline.
 * 
 */
public class ModifySSLInterfaceOptionsOffline extends
		ModifyInterfaceOfflineBase implements UMToolInterface {

	static final String CLIENT_CERT_REQ = "clientcertrequired", ALIAS = "alias";
	static final String KEYSTORE = "keystore", KS_PASS = "kspassword",
			TRUSTSTORE = "truststore", TS_PASS = "tspassword",
			PRIVATE_PASS = "privatepassword";

	public static void main(String[] args) {
		ModifySSLInterfaceOptionsOffline tool = new ModifySSLInterfaceOptionsOffline();
		UMToolCommon.executeTool(tool, args, false);
	}

	@Override
	public String getToolName() {
		return "ModifySSLInterfaceOptionsOffline";
	}

	@Override
	public String getToolDescription() {
		return getToolName()
				+ " modifies the SSL options of an HTTPS or SSL interface of an offline realm";
	}

	@Override
	public String[] getToolExamples() {
		return new String[] { getToolName()
				+ " -dirname=~/realmDirectories/realm0/data/ -interface=nhps0 -"
				+ ALIAS + "=MyAlias" };
	}

	@Override
	public String[] getToolArgumentsOptional() {
		return new String[] { CLIENT_CERT_REQ, ALIAS, KEYSTORE, KS_PASS,
				TRUSTSTORE, TS_PASS, PRIVATE_PASS };
	}

	@Override
	public String getParameterDescription(String aParametersName) {
		if (aParametersName.equals("dirname")) {
			return "Data directory of the realm to dump interfaces for.";
		} else if (aParametersName.equals("interface")) {
			return "Name of the interface to be modified.";
		} else if (aParametersName.equals(CLIENT_CERT_REQ)) {
			return "Whether this interface requires SSL client authentication or not";
		} else if (aParametersName.equals(ALIAS)) {
			return "Set the certificate name/alias that this interface will use to select its certificate from a keystore with multiple entries";
		} else if (aParametersName.equals(KEYSTORE)) {
			return "Set the keystore file that this interface uses to load the certificate";
		} else if (aParametersName.equals(KS_PASS)) {
			return "Set the keystore password that this interface will use to access the keystore file specified";
		} else if (aParametersName.equals(TRUSTSTORE)) {
			return "Set the truststore file against which this interface will validate the client certificate";
		} else if (aParametersName.equals(TS_PASS)) {
			return "Sets the truststore password that the server uses to access the trust store";
		} else if (aParametersName.equals(PRIVATE_PASS)) {
			return "Private key password; used so that the key can be loaded from the key store";
		} else {
			return "Unknown Parameter";
		}
	}

	@Override
	public String getNormalisedParameter(String aParameter) {
		if (aParameter.equalsIgnoreCase("dirname")) {
			return "dirname";
		} else if (aParameter.equalsIgnoreCase("interface")) {
			return "interface";
		} else if (aParameter.equalsIgnoreCase(CLIENT_CERT_REQ)) {
			return CLIENT_CERT_REQ;
		} else if (aParameter.equalsIgnoreCase(ALIAS)) {
			return ALIAS;
		} else if (aParameter.equalsIgnoreCase(KEYSTORE)) {
			return KEYSTORE;
		} else if (aParameter.equalsIgnoreCase(KS_PASS)) {
			return KS_PASS;
		} else if (aParameter.equalsIgnoreCase(TRUSTSTORE)) {
			return TRUSTSTORE;
		} else if (aParameter.equalsIgnoreCase(TS_PASS)) {
			return TS_PASS;
		} else if (aParameter.equalsIgnoreCase(PRIVATE_PASS)) {
			return PRIVATE_PASS;
		} else {
			return aParameter;
		}
	}

	@Override
	protected void setOptionalArguments(nDriverStatus ifStatus,
			Map<String, String> inputMap) throws nUMToolMustTerminateException {
		fDriverConfig config = ifStatus.getConfig();
		// Ensure the interface is HTTPS or SSL
		if (config != null && config instanceof fBaseSSLConfig) {
			setOptionalArguments((fBaseSSLConfig) config, inputMap);
		} else {
			int errorCode = ErrorCodes.InvalidInterfaceOptions;
			logger.severe(ErrorCodes
					.getDescription(errorCode)
					+ " This tools only configures SSL options of a HTTPS or SSL interface.");
			UMToolCommon.exit(errorCode);
		}
	}

	private void setOptionalArguments(fBaseSSLConfig config,
			Map<String, String> map) throws nUMToolMustTerminateException {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			try {
				if (key.equals(CLIENT_CERT_REQ)) {
					config.setCertRequired(strictParseBoolean(value));
				} else if (key.equals(ALIAS)) {
					config.setAlias(value);
				} else if (key.equals(KEYSTORE)) {
					if (!validateStore(value)) {
						doErroneousExit(38);
					}
					config.setKeyStore(value);
				} else if (key.equals(KS_PASS)) {
					config.setKeyStorePassword(value);
				} else if (key.equals(TRUSTSTORE)) {
					if (!validateStore(value)) {
						doErroneousExit(38);
					}
					config.setTrustStore(value);
				} else if (key.equals(TS_PASS)) {
					config.setTrustStorePassword(value);
				} else if (key.equals(PRIVATE_PASS)) {
					config.setPrivateKeyPassword(value);
				} else {
					doErroneousExit(32);
				}
			} catch (NumberFormatException e) {
				doErroneousExit(38);
			}
		}
	}

	/**
	 * Parses a string into a Boolean returning true only if the String value is
	 * "true" (ignoring case).
	 */
	private boolean strictParseBoolean(String booleanString)
			throws nUMToolMustTerminateException {
		boolean parsed = Boolean.parseBoolean(booleanString);
		// strictly not true
		if (!parsed && booleanString != null
				&& !booleanString.equalsIgnoreCase(Boolean.FALSE.toString())) {
			// and also not false -> erroneous
			doErroneousExit(38);
		}
		return parsed;
	}

	/**
	 * Logs the error description and exits with the given error code.
	 * 
	 * @param aErrorCode
	 * @throws nUMToolMustTerminateException
	 */
	private void doErroneousExit(int aErrorCode)
			throws nUMToolMustTerminateException {
		logger.severe(ErrorCodes.getDescription(aErrorCode));
		UMToolCommon.exit(aErrorCode);
	}

	// Check for the different things that would constitute an invalid store path
	// @formatter:off
	private boolean validateStore(String storePath) {
		String[] invalidStores = new String[] { "\u00000", " ", ""};
		// @formatter:on
		for (String invalidStore : invalidStores) {
			if (storePath != null && storePath.equals(invalidStore)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void close() throws Exception {
		// Nothing special here
	}

}
