/*
 * Produces RSA PKCS#1 v1.5 signatures in explicit steps. The content is hashed with a
 * SparkMessageDigest, wrapped in a DER DigestInfo that names the hash, and the encoding is then
 * encrypted with the private key through an RSA cipher with PKCS1 padding. Callers construct an
 * instance with an algorithm name and call initSign. They then either call update followed by
 * sign(), or call sign(content) in one step. The constructor registers the Bouncy Castle provider
 * at the first position before any cipher is requested.
 */
package cn.com.ixvolio.jcee.common.impl.pkcs1;

import cn.com.ixvolio.jcee.common.impl.SparkMessageDigest;
import cn.com.ixvolio.jcee.common.impl.identifier.SparkAlgorithmIdentifier;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;

import javax.crypto.Cipher;

import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class PKCS1Signature {

    /**
     * The cipher only pads and encrypts; hashing and the DigestInfo wrapping are done by this
     * class before the data reaches it.
     */
    public static final String RSA_CIPHER = "RSA/NONE/PKCS1Padding";
    private PrivateKey privateKey;

    /**
     * Chosen by the constructor from the algorithm name; it supplies both the hash and the
     * algorithm identifier placed inside the DigestInfo.
     */
    SparkMessageDigest smd = null;
    private Cipher cipher = null;
    /**
     * Encoded DigestInfo kept between update and sign(); each update replaces it rather than
     * appending, so only the content of the last update is signed.
     */
    private byte[] tobeSignedData = null;

    public PKCS1Signature(String algorithm) throws NoSuchAlgorithmException {

        Security.insertProviderAt(new BouncyCastleProvider(), 1);

        // Names must first be known to SparkAlgorithmIdentifier, and then must also be one of the
        // RSA names below or SHA1withDSA, otherwise the constructor throws.
        if(!SparkAlgorithmIdentifier.hasAlgorithm(algorithm)){
            throw new NoSuchAlgorithmException("algorithm "+algorithm+" is not supported");
        }

        // SHA1withDSA passes both checks but selects no digest, so smd stays null for it.
        if(!algorithm.equalsIgnoreCase("SHA1withDSA")){
            if(algorithm.equalsIgnoreCase("SHA1withRSA")){
                smd = SparkMessageDigest.getInstance("1.3.14.3.2.26");
            }else if(algorithm.equalsIgnoreCase("SHA256withRSA")){
                smd = SparkMessageDigest.getInstance("2.16.840.1.101.3.4.2.1");
            }else if(algorithm.equalsIgnoreCase("SHA384withRSA")){
                smd = SparkMessageDigest.getInstance("2.16.840.1.101.3.4.2.2");
            }else if(algorithm.equalsIgnoreCase("SHA512withRSA")){
                smd = SparkMessageDigest.getInstance("2.16.840.1.101.3.4.2.3");
            }else {
                throw new NoSuchAlgorithmException("algorithm "+algorithm+" is not supported");
            }
        }
    }

    /**
     * The key is only stored here; it is checked for null and used only when signing.
     */
    public void initSign(PrivateKey privateKey){
        this.privateKey = privateKey;
    }

    public void update(byte[] content)throws IOException{
        // Hashing happens immediately, so a later change to the caller's array does not affect the
        // signature.
        tobeSignedData = getDigestInfo(content).getEncoded();
    }

    private DigestInfo getDigestInfo(byte[] content){

        byte[] digestContent = smd.digest(content);
        return new DigestInfo(AlgorithmIdentifier.getInstance(smd.getAlgorithmIdentifier()), digestContent);
    }

    /**
     * Requires a prior update, because it signs whatever DigestInfo update last stored.
     */
    public byte[] sign() throws InvalidKeyException, SignatureException {

        try {

            // The check sits inside the try, so this InvalidKeyException is caught below and
            // reaches the caller as a SignatureException.
            if(privateKey==null){

                throw new InvalidKeyException("private key cannot be null");
            }

            // A new cipher is created on every call, so no state carries over from one signature
            // to the next.
            cipher = Cipher.getInstance(RSA_CIPHER);

            cipher.init(Cipher.ENCRYPT_MODE, privateKey);

            cipher.update(tobeSignedData);

            return cipher.doFinal();

        }catch (Exception e){

            // Every failure, including a missing key or a key the cipher rejects, is wrapped, and
            // the cause's message is appended to the text.
            throw new SignatureException("failed to sign with private key. "+"cause: "+e.getMessage(), e);
        }
    }

    /**
     * One-step form: it hashes and signs the content, and also leaves its DigestInfo in
     * tobeSignedData. A later sign() therefore reproduces the same deterministic signature.
     */
    public byte[] sign(byte[] content) throws InvalidKeyException, SignatureException {

        try {

            if(privateKey==null){
                throw new InvalidKeyException("private key cannot be null");
            }

            cipher = Cipher.getInstance(RSA_CIPHER);

            cipher.init(Cipher.ENCRYPT_MODE, privateKey);

            byte[] encoded = getDigestInfo(content).getEncoded();

            tobeSignedData = encoded;

            cipher.update(tobeSignedData);

            return cipher.doFinal();

        }catch (Exception e){

            throw new SignatureException("failed to sign with private key. "+"cause: "+e.getMessage(), e);
        }
    }

}
