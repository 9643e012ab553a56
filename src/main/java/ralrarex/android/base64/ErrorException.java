/*
 * A checked exception type whose only member reports -1 as the unknown error code.
 */
package ralrarex.android.base64;

@SuppressWarnings("serial")
public final class ErrorException extends Exception {
	public static int unknownCode() {
		return -1;
	}
}
