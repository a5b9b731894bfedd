/*
 * Turns a URL query string into calls on the builder's own public with-methods by reflection. Each
 * key=value pair is matched case-insensitively to a method named with plus the key, the value is
 * converted to that method's first parameter type, and the method is invoked on this builder.
 * Unknown keys are logged and skipped.
 */
package com.zallador.um.io;

import com.zallador.um.modules.transport.TransportContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 * <p>
 * The ContextBuilder<code></code> is the base class for all Tranport context
 * builders.
 * </p>
 */
public abstract class ContextBuilder {
	/**
	 * <p>
	 * Constructs a transport context builder. Note derived types exposed to
	 * allow derivation.
	 * </p>
	 */
	protected ContextBuilder() {
	}

	/**
	 * <p>
	 * This method will build the appropriate context based on the properties
	 * set into this builder class.
	 * </p>
	 * 
	 * @return TransportContext derived instance.
	 */
	public abstract TransportContext build();

	/**
	 * <p>
	 * This method is used to parse the supplied query string into the
	 * appropriate types for setting as properties in the builder class.
	 * </p>
	 * 
	 * @param query The string based query to parse into paramters.
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	protected void parseQuery(String query) throws InvocationTargetException, IllegalAccessException {
		// A null query, as from a URL without a question mark, leaves the builder untouched.
		if (query != null) {
			// -- It seems we have extra query information. Put this information into an attribute list
			StringTokenizer t = new StringTokenizer(query, "&");

			// getMethods includes inherited public methods, so setters declared on subclasses such
			// as withTrustStore are found.
			Method methods[] = this.getClass().getMethods();

			while (t.hasMoreElements()) {
				String element = (String) t.nextElement();
				int offset = element.indexOf("=");
				// A pair without an equals sign is skipped without logging.
				if (offset != -1) {
					String key = element.substring(0, offset);
					String value = element.substring(offset + 1);
					boolean foundIt = false;
					for (int i = 0; i < methods.length; i++) {
						// port=9000 matches withPort, whose int parameter makes parseInt turn 9000
						// into the argument; every matching overload is invoked, not only the
						// first.
						if (methods[i].getName().equalsIgnoreCase("with" + key)) {
							foundIt = true;
							Class parameters[] = methods[i].getParameterTypes();
							if (parameters[0].getName().equalsIgnoreCase("int")) {
								// A non-numeric value makes the parse throw NumberFormatException
								// out of parseQuery.
								int num = Integer.parseInt(value);
								methods[i].invoke(this, num);
							} else if (parameters[0].getName().equalsIgnoreCase("long")) {
								long num = Long.parseLong(value);
								methods[i].invoke(this, num);
							} else if (parameters[0].getName().equalsIgnoreCase("float")) {
								float num = Float.parseFloat(value);
								methods[i].invoke(this, num);
							} else if (parameters[0].getName().equalsIgnoreCase("double")) {
								double num = Double.parseDouble(value);
								methods[i].invoke(this, num);
							} else if (parameters[0].getName().equalsIgnoreCase("boolean")) {
								// parseBoolean gives true only for true in any letter case, so
								// lowlatency=yes sets false.
								boolean val = Boolean.parseBoolean(value);
								methods[i].invoke(this, val);
							} else if (parameters[0].getName().equalsIgnoreCase("java.lang.string")) {
								// A matched method whose parameter is none of these types counts
								// as found but is not invoked, and nothing is logged.
								methods[i].invoke(this, value);
							}
						}
					}
					if (!foundIt) {
						Logger.getLogger().log("Parameter <" + key + "> not part of the configuration object for " + this.getClass().toString());
					}
				}
			}
		}
	}
}
