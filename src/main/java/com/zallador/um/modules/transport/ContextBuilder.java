/*
 * Base for the transport context builders, whose subclasses expose fluent "with<Name>" setters and
 * a build method. parseQuery lets a URL query string such as "bufferSize=1024&timeout=100" drive
 * those setters by reflection. Each name=value pair is matched case-insensitively to a public
 * with-method, and the value is parsed into the type of its first parameter. Constructors that
 * take a URL call parseQuery before reading host, port or path from the URL.
 */
package com.zallador.um.modules.transport;

import com.zallador.um.modules.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 * Base abstract class used to define the parameters of a Transport.
 * 
 * @see com.zallador.um.modules.transport.ContextBuilder
 * 
 */
public abstract class ContextBuilder {

  protected ContextBuilder() {
  }

  public abstract TransportContext build();

  protected void parseQuery(String query) throws InvocationTargetException, IllegalAccessException {
    if (query != null) {
      StringTokenizer st = new StringTokenizer(query, "&");

      // getMethods includes public inherited methods, so the SSL builder's query can also set
      // withHost from its parent builder.
      Method[] methods = getClass().getMethods();

      while (st.hasMoreElements()) {
        String param = (String) st.nextElement();
        // A pair with no '=' is skipped silently, and only the first '=' splits, so "a=b=c" gives
        // the value "b=c".
        int eq = param.indexOf("=");
        if (eq != -1) {
          String name = param.substring(0, eq);
          String value = param.substring(eq + 1);
          boolean methodExists = false;

          for (int i = 0; i < methods.length; i++) {
            // Every matching method is invoked, not only the first.
            if (methods[i].getName().equalsIgnoreCase("with" + name)) {
              methodExists = true;

              Class[] parmType = methods[i].getParameterTypes();
              if (parmType[0].getName().equalsIgnoreCase("int")) {
                // A bad number such as "abc" throws NumberFormatException, which both factories
                // wrap as IllegalArgumentException.
                int val = Integer.parseInt(value);
                methods[i].invoke(this, val);
              } else if (parmType[0].getName().equalsIgnoreCase("long")) {
                long val = Long.parseLong(value);
                methods[i].invoke(this, val);
              } else if (parmType[0].getName().equalsIgnoreCase("float")) {
                float val = Float.parseFloat(value);
                methods[i].invoke(this, val);
              } else if (parmType[0].getName().equalsIgnoreCase("double")) {
                double val = Double.parseDouble(value);
                methods[i].invoke(this, val);
              } else if (parmType[0].getName().equalsIgnoreCase("boolean")) {
                boolean val = Boolean.parseBoolean(value);
                methods[i].invoke(this, val);
              } else if (parmType[0].getName().equalsIgnoreCase(String.class.getName())) {
                methods[i].invoke(this, value);
              }
            }
          }
          // An unknown name is logged and otherwise ignored.
          if (!methodExists) {
            Logger.getLogger().log("Parameter <" + name + "> not part of the configuration object for " + this.getClass().toString());
          }
        }
      }
    }
  }

}
