/*
 * Holds the custom permission names for cloud-to-device and ADM messaging as string constants.
 */
package com.elrelix;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.elrelix.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.elrelix.permission.RECEIVE_ADM_MESSAGE";
	}
}
