/*
 * Lists the three store kinds StorageFactory.create switches on to choose the event manager it
 * builds.
 */
package com.zallador.um.modules.storage;

public enum StorageType
{
	RELIABLE,
	MIXED,
	PERSISTENT;
}
