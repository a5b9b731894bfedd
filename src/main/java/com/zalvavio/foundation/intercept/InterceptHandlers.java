package com.zalvavio.foundation.intercept;

import com.zalvavio.foundation.io.fConnectionInterception;

import java.util.Vector;

/**
 * The registry of connection interceptors (AMQP, MQTT, STOMP...) that the server login negotiator
 * offers each new connection to before the UM handshake. The negotiator peeks at the first
 * {@link #myInterceptorDetectionSize} bytes of a connection and hands it to the first interceptor
 * whose unique header matches at its stream offset.
 */
public final class InterceptHandlers {
    /**
     * The registered interceptors, in the order they are tried.
     */
    public static final Vector<fConnectionInterception> myInterceptors = new Vector<>();

    /**
     * How many leading bytes of a connection are needed to recognise every registered interceptor:
     * the largest stream offset plus unique header length among them. Whoever registers an
     * interceptor raises it to cover that interceptor.
     */
    public static volatile int myInterceptorDetectionSize = 0;

    private InterceptHandlers() {
    }
}
