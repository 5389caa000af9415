/*
 * A mutable record whose defaults are no path, no name, size 0, status READY and not cached.
 */
package com.zaldaza;

/**
 * The cache entry of one URI: where its file goes, what it is called, how big it is, and how far
 * its download got.
 */
public class CacheItem {
	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	String path = "";
	String name = "";
	int size;
	Status status = Status.READY;
	boolean cached;

	static CacheItem empty() {
		return new CacheItem();
	}
}
