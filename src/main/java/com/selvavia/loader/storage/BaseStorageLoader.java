/*
 * Empty base class that StorageDashboardsLoaders extends.
 */
package com.selvavia.loader.storage;

public class BaseStorageLoader {
	
}
