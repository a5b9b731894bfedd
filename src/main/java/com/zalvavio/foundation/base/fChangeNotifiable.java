package com.zalvavio.foundation.base;

/**
 * Marks the object handed to a store's event tasks as the one to notify when those tasks change
 * the store's content.
 */
public interface fChangeNotifiable {
}
