package com.zalvavio.foundation.metering;

/**
 * Holder of the metrics recorded for a connection; attached to it through
 * fConnection.setMetrics.
 */
public interface MetricsContainer {
}
