package com.raldalia.platform.mw.ssn;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * <h1>Class to verify authentications.<br>
 * <br>
 * The class is text book implementation to verify authentication using public
 * key algorithm.<br>
 * </h1>
 */
public class XRSA {

	// region Data Members
	private static final String TAG = XRSA.class.getSimpleName();
	/**
	 * NONEwithRSA hashes nothing, so the signature is checked against the plain text bytes exactly
	 * as passed in.
	 */
	private static final String SIGNATURE_ALGORITHM = "NONEwithRSA";

	private PublicKey mPublickey;

	// endregion Data Members

	// region Constructor
	/**
	 * ctor
	 * 
	 * @param certificate
	 * @throws SecureSerialNumberException
	 */
	public XRSA(byte[] certificate) throws SecureSerialNumberException {
		// A null certificate is rejected here, so mPublickey is always set once construction
		// succeeds.
		if (certificate == null) {
			throw new SecureSerialNumberException(
					"Public key was not provided");
		}

		try {
			X509Certificate x509Certificate = X509Certificate
					.getInstance(certificate);

			// Only the public key is kept. Parse errors are rethrown with their message only, and
			// the cause is dropped.
			mPublickey = x509Certificate.getPublicKey();
		} catch (CertificateException e) {
			throw new SecureSerialNumberException(e.getMessage());
		}
	}

	// endregion Constructor

	// region Methods
	/**
	 * Verify whether the signature represents the given plain text.
	 * 
	 * @param plainText
	 *            ([B).
	 * @param signature
	 *            ([B).
	 * @return true if the signature represents the plain text, otherwise false.
	 * @throws SecureSerialNumberException
	 */
	public boolean verifySignForPlaintext(byte[] plainText, byte[] signature)
			throws SecureSerialNumberException {
		try {
			// A new Signature is made on every call, so one XRSA can verify several inputs in
			// turn. A mismatch returns false, while a malformed signature or an unusable key
			// throws.
			Signature signatureAlgorithm = Signature
					.getInstance(SIGNATURE_ALGORITHM);
			signatureAlgorithm.initVerify(mPublickey);
			signatureAlgorithm.update(plainText);

			boolean match = signatureAlgorithm.verify(signature);

			return match;

		} catch (NoSuchAlgorithmException e) {
			throw new SecureSerialNumberException(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new SecureSerialNumberException(e.getMessage());
		} catch (SignatureException e) {
			throw new SecureSerialNumberException(e.getMessage());
		}
	}

	// endregion Methods
}
