/*
 * IOException subtype with no members, constructible only without a message.
 */
package custom.org.apache.harmony.xnet.provider.jsse;

import java.io.IOException;

public class EndOfSourceException extends IOException {

}
