package parsing;

import app.store.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.spongycastle.asn1.f_2;
import org.spongycastle.asn1.r;
import org.spongycastle.asn1.w0;

public class BoundedAsn1InputStream extends f_2 {
	public static int readLimit = 5000;

	public BoundedAsn1InputStream(final InputStream inputStream) {
		super(inputStream);
	}

	@Override
	protected w0 g(final int tag, final int tagNumber, final int length) throws IOException {
		// Read ahead up to readLimit bytes; only a corrupted stream is reported, then the stream is rewound
		try {
			((ByteArrayInputStream) in).mark(0);
			new r(in, readLimit).b();
		} catch (final IOException ex) {
			if (StringUtils.contains(ex.getMessage(), "corrupted stream")) {
				throw ex;
			}
		} finally {
			((ByteArrayInputStream) in).reset();
		}
		return super.g(tag, tagNumber, length);
	}
}
