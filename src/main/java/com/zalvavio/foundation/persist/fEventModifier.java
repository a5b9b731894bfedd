package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Rewrites events while a store is compacted: performMaintenance hands each live event to
 * {@link #modify(fBaseEvent)} and stores what it returns in the new file.
 */
public interface fEventModifier {

	/**
	 * @param event the event as currently stored
	 * @return the event to store in its place (may be the same object)
	 */
	fBaseEvent modify(fBaseEvent event);
}
