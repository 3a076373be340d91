/*
 * Prints error messages to standard output, with the exception when there is one.
 */
package unnamed;

public class Log
{
	public static void error(Exception e, String message) {
		System.out.println("error " + message + ": " + e);
	}

	public static void error(String message) {
		System.out.println("error " + message);
	}
}
