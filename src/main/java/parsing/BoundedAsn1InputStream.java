/*
 * Parses ASN.1 like its parent, but before building each object it probes the following bytes with
 * a stream parser capped at readLimit. Only errors mentioning a corrupted stream are rethrown.
 */
package parsing;

import app.store.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1StreamParser;
import org.spongycastle.asn1.ASN1Primitive;

public class BoundedAsn1InputStream extends ASN1InputStream {
	/**
	 * Static, so a change applies to every instance and every later parse.
	 */
	public static int readLimit = 5000;

	public BoundedAsn1InputStream(final InputStream inputStream) {
		super(inputStream);
	}

	/**
	 * The wrapped stream must be a ByteArrayInputStream or the casts throw ClassCastException;
	 * reset returns it to the marked position so the parent reads the probed bytes again.
	 */
	@Override
	protected ASN1Primitive buildObject(final int tag, final int tagNumber, final int length) throws IOException {
		// Read ahead up to readLimit bytes; only a corrupted stream is reported, then the stream is rewound
		try {
			((ByteArrayInputStream) in).mark(0);
			new ASN1StreamParser(in, readLimit).readObject();
		} catch (final IOException ex) {
			if (StringUtils.contains(ex.getMessage(), "corrupted stream")) {
				throw ex;
			}
		} finally {
			((ByteArrayInputStream) in).reset();
		}
		return super.buildObject(tag, tagNumber, length);
	}
}
