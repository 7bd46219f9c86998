package com.company.product.bootstrap.exceptions;

/**
 * The working folder has too little free space for the product to start.
 */
public class NotEnoughStartupFreeSpaceException extends Exception {

	private final long freeSpace;
	private final long requiredFreeSpace;

	public NotEnoughStartupFreeSpaceException(long freeSpace, long requiredFreeSpace) {
		super("Not enough free space to start: " + freeSpace + " bytes free, " + requiredFreeSpace + " bytes required");
		this.freeSpace = freeSpace;
		this.requiredFreeSpace = requiredFreeSpace;
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	public long getRequiredFreeSpace() {
		return requiredFreeSpace;
	}
}
