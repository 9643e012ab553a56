package ralrarex.android.io;

import java.io.IOException;

/**
 * Data whose checksum does not match.
 */
public class CorruptDataException extends IOException {
}
