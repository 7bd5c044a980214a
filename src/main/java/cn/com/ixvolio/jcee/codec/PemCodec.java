/*
 * Rewrites certificate text into one standard PEM form. Input with a "-----BEGIN" marker is read
 * as PEM; any other input is read as bare Base64. The DER is then written again under a
 * CERTIFICATE header, so the original label and line wrapping are dropped.
 */
package cn.com.ixvolio.jcee.codec;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;
import org.spongycastle.util.io.pem.PemWriter;

/**
 * PEM 编解码
 */
public final class PemCodec {

	private static final String CERTIFICATE = "CERTIFICATE";

	/**
	 * 将PEM证书（或不带头尾的Base64）整理为标准PEM格式
	 * @param pem PEM 或 Base64 文本
	 * @param type 对象类型，1: 证书
	 */
	public static String formatPem(String pem, int type) throws IOException {
		byte[] der;
		// Only the first PEM block is read. Any later blocks in the same text are ignored.
		if (pem.contains("-----BEGIN")) {
			PemObject object = new PemReader(new StringReader(pem)).readPemObject();
			// PemReader returns null when it finds no BEGIN line it can read, for example a marker
			// that only appears in the middle of a line.
			if (object == null) {
				throw new IOException("invalid pem");
			}
			der = object.getContent();
		} else {
			der = Base64Codec.decode(pem.trim());
		}
		// The type is checked only after decoding, so invalid Base64 or PEM fails first even when
		// the type is not 1.
		if (type != 1) {
			throw new IOException("unsupported pem type: " + type);
		}
		return toPem(der);
	}

	/**
	 * The certificate's DER goes through toPem, and a writer IOException becomes
	 * CertificateEncodingException with the message only.
	 */
	public static String encode(X509Certificate cert) throws CertificateEncodingException {
		try {
			return toPem(cert.getEncoded());
		} catch (IOException e) {
			throw new CertificateEncodingException(e.getMessage());
		}
	}

	/**
	 * PemWriter adds BEGIN/END CERTIFICATE lines and wraps the Base64 body at 64 characters.
	 */
	private static String toPem(byte[] der) throws IOException {
		StringWriter sw = new StringWriter();
		PemWriter writer = new PemWriter(sw);
		writer.writeObject(new PemObject(CERTIFICATE, der));
		// PemWriter buffers its output, so it must be closed (which flushes it) before reading sw,
		// or the string may be empty or cut short.
		writer.close();
		return sw.toString();
	}
}
