/*
 * Stand-in for the outside library's com.olimsoft.android.oplayer.LibCorePlayerException, which
 * no registry serves. Written from its caller (ViewVideoActivity): the checked exception that
 * getting and starting the player may throw.
 */
package com.olimsoft.android.oplayer;

public class LibCorePlayerException extends Exception {

	private static final long serialVersionUID = 1L;
}
