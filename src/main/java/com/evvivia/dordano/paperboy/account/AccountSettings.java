/*
 * Holds the one account option, whether to store to the library; the no-argument constructor
 * leaves it false.
 */
package com.evvivia.dordano.paperboy.account;

public class AccountSettings {

	private boolean storeToLibrary;

	public AccountSettings() {
	}

	public AccountSettings(boolean storeToLibrary) {
		this.storeToLibrary = storeToLibrary;
	}

	public boolean isStoreToLibrary() {
		return storeToLibrary;
	}

	public void setStoreToLibrary(boolean storeToLibrary) {
		this.storeToLibrary = storeToLibrary;
	}

}
