package cn.com.ixvolio.jcee.common.impl.pkcs7;

import cn.com.ixvolio.jcee.codec.Base64Codec;
import cn.com.ixvolio.jcee.common.impl.ecc.SM2Signature;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;
import cn.com.ixvolio.jcee.common.impl.key.SM2BCPublicKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.CMSSignerDigestMismatchException;
import org.spongycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.spongycastle.cms.SignerInfoGeneratorBuilder;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationVerifier;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.digests.SM3Digest;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.ContentVerifier;
import org.spongycastle.operator.ContentVerifierProvider;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.DigestCalculator;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcDigestCalculatorProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.util.CollectionStore;
import org.spongycastle.util.Store;

/**
 * PKCS#7 (CMS SignedData) 签名与验证，支持 SM2（SM3withSM2）与 RSA
 */
public class PKCS7Signature {

	private PrivateKey privateKey;
	private X509Certificate signerCertificate;
	private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private byte[] primaryContent;

	public void initSign(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void addSigner(X509Certificate certificate) {
		this.signerCertificate = certificate;
	}

	public void addCertificates(List<X509Certificate> chain) {
		if (chain != null) {
			certificates.addAll(chain);
		}
	}

	/**
	 * 签名时为原文；验证分离式签名时为被签名的原文
	 */
	public void update(byte[] b) {
		data.write(b, 0, b.length);
	}

	/**
	 * 用 initSign 的私钥生成包含原文的签名
	 */
	public byte[] sign() throws SignatureException {
		try {
			return pkcs7Sign(createSigner(), false).getEncoded();
		} catch (Exception e) {
			throw new SignatureException("failed to sign pkcs7: " + e.getMessage(), e);
		}
	}

	/**
	 * @param signer 签名者
	 * @param detach true: 不包含原文
	 */
	public CMSSignedData pkcs7Sign(ContentSigner signer, boolean detach)
			throws CMSException, CertificateEncodingException, OperatorCreationException, IOException {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		X509CertificateHolder signerHolder = new X509CertificateHolder(signerCertificate.getEncoded());
		generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new DigestProvider()).build(signer, signerHolder));
		List<X509CertificateHolder> holders = new ArrayList<X509CertificateHolder>();
		holders.add(signerHolder);
		for (X509Certificate certificate : certificates) {
			X509CertificateHolder holder = new X509CertificateHolder(certificate.getEncoded());
			if (!holder.equals(signerHolder)) {
				holders.add(holder);
			}
		}
		generator.addCertificates(new CollectionStore(holders));
		return generator.generate(new CMSProcessableByteArray(data.toByteArray()), !detach);
	}

	/**
	 * 验证包含原文的签名，失败时抛出异常；成功后 getPrimaryContent 返回原文
	 */
	public void verify(String base64Signature) throws SignatureException {
		if (!verify(base64Signature, false)) {
			throw new SignatureException("pkcs7 signature is invalid");
		}
	}

	/**
	 * @param detached true: 原文由 update 给出
	 * @return 所有签名者的签名都有效时为 true
	 */
	public boolean verify(String base64Signature, boolean detached) throws SignatureException {
		try {
			byte[] der = Base64Codec.decode(base64Signature);
			CMSSignedData signedData = detached
					? new CMSSignedData(new CMSProcessableByteArray(data.toByteArray()), der)
					: new CMSSignedData(der);
			if (signedData.getSignedContent() == null) {
				throw new SignatureException("pkcs7 signature holds no content");
			}
			primaryContent = (byte[]) signedData.getSignedContent().getContent();
			Store certs = signedData.getCertificates();
			Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
			if (signers.isEmpty()) {
				return false;
			}
			for (SignerInformation signer : signers) {
				Collection matches = certs.getMatches(signer.getSID());
				if (matches.isEmpty()) {
					throw new SignatureException("signer certificate not found");
				}
				X509CertificateHolder holder = (X509CertificateHolder) matches.iterator().next();
				if (!signer.verify(createVerifier(holder))) {
					return false;
				}
			}
			return true;
		} catch (CMSSignerDigestMismatchException e) {
			return false;
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			throw new SignatureException("failed to verify pkcs7: " + e.getMessage(), e);
		}
	}

	/**
	 * 最近一次验证的签名中的原文
	 */
	public byte[] getPrimaryContent() {
		return primaryContent;
	}

	private ContentSigner createSigner() throws OperatorCreationException {
		if (!(privateKey instanceof ECPrivateKey)) {
			return new JcaContentSignerBuilder("SHA1withRSA").build(privateKey);
		}
		final SM2Signature sm2Signature = new SM2Signature();
		sm2Signature.initSign((ECPrivateKey) privateKey);
		final ECPublicKey publicKey = (ECPublicKey) signerCertificate.getPublicKey();
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		return new ContentSigner() {
			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return SparkAlgorithmIdentifier.SM3_WITH_SM2_ENCRYPTION_ALGORITHM;
			}

			@Override
			public OutputStream getOutputStream() {
				return buffer;
			}

			@Override
			public byte[] getSignature() {
				try {
					sm2Signature.update(buffer.toByteArray());
					return sm2Signature.sign(publicKey);
				} catch (SignatureException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
		};
	}

	private static SignerInformationVerifier createVerifier(final X509CertificateHolder holder)
			throws OperatorCreationException, CertificateEncodingException {
		ContentVerifierProvider provider;
		if ("1.2.840.10045.2.1".equals(holder.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId())) {
			final SM2BCPublicKey publicKey;
			try {
				publicKey = new SM2BCPublicKey(holder.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
			} catch (java.security.InvalidKeyException e) {
				throw new OperatorCreationException(e.getMessage(), e);
			}
			provider = new ContentVerifierProvider() {
				@Override
				public boolean hasAssociatedCertificate() {
					return true;
				}

				@Override
				public X509CertificateHolder getAssociatedCertificate() {
					return holder;
				}

				@Override
				public ContentVerifier get(final AlgorithmIdentifier algorithm) {
					final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					return new ContentVerifier() {
						@Override
						public AlgorithmIdentifier getAlgorithmIdentifier() {
							return algorithm;
						}

						@Override
						public OutputStream getOutputStream() {
							return buffer;
						}

						@Override
						public boolean verify(byte[] signature) {
							SM2Signature sm2Signature = new SM2Signature();
							sm2Signature.initVerify(publicKey);
							sm2Signature.update(buffer.toByteArray());
							try {
								return sm2Signature.verify(signature);
							} catch (SignatureException e) {
								return false;
							}
						}
					};
				}
			};
		} else {
			try {
				provider = new JcaContentVerifierProviderBuilder().build(holder);
			} catch (java.security.cert.CertificateException e) {
				throw new OperatorCreationException(e.getMessage(), e);
			}
		}
		return new SignerInformationVerifier(new DefaultCMSSignatureAlgorithmNameGenerator(),
				new DefaultSignatureAlgorithmIdentifierFinder(), provider, new DigestProvider());
	}

	/**
	 * SM3 由本地实现，其他摘要算法交给 BcDigestCalculatorProvider
	 */
	private static class DigestProvider implements DigestCalculatorProvider {
		private final BcDigestCalculatorProvider bcProvider = new BcDigestCalculatorProvider();

		@Override
		public DigestCalculator get(final AlgorithmIdentifier algorithm) throws OperatorCreationException {
			if (!GMObjectIdentifiers.sm3.equals(algorithm.getAlgorithm())) {
				return bcProvider.get(algorithm);
			}
			final Digest digest = new SM3Digest();
			final OutputStream stream = new OutputStream() {
				@Override
				public void write(int b) {
					digest.update((byte) b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					digest.update(b, off, len);
				}
			};
			return new DigestCalculator() {
				@Override
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return algorithm;
				}

				@Override
				public OutputStream getOutputStream() {
					return stream;
				}

				@Override
				public byte[] getDigest() {
					byte[] out = new byte[digest.getDigestSize()];
					digest.doFinal(out, 0);
					return out;
				}
			};
		}
	}
}
