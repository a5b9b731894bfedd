package com.zalvavio.foundation.filters;

/**
 * Interface for all filter rules
 * 
 */

public interface fRule {
	public String toString(int level);

	public boolean isMatch(Object obj);
}
