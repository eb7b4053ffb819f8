/*
 * Holds a permission name formed by appending ".permission.C2D_MESSAGE" to the app's package name.
 */
package kz.melrano.ar;

public final class Manifest {
	public static final class permission {
		private static final java.lang.String PACKAGE_NAME = "kz.melrano.ar";
		/**
		 * For example this resolves to "kz.melrano.ar.permission.C2D_MESSAGE".
		 */
		public static final String C2D_MESSAGE = PACKAGE_NAME + ".permission.C2D_MESSAGE";
	}
}
