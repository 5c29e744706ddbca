package com.raldalia.platform.mw.ssn;

import android.content.Context;

import com.raldalia.platform.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Checks a toy's secure serial number: the bytes read from the toy end with the maker's signature
 * of the bytes before it.
 */
public class SecureSerialNumberManager {

	private static final String TAG = SecureSerialNumberManager.class.getSimpleName();

	// verify results
	public static final int STATUS_VERIFIED = 0;
	public static final int STATUS_INCOMPLETE = 1;
	public static final int STATUS_REFUSED = 2;

	private static final int BLOB_SIZE = 276;
	private static final int SIGNATURE_SIZE = 256;

	/**
	 * The maker's certificate, which signs every toy's serial number. This project does not have
	 * it, so XRSA refuses every serial number.
	 */
	private static final byte[] MAKER_CERTIFICATE = null;

	private static SecureSerialNumberManager sManager;

	private SecureSerialNumberManagerListener mListener;
	private int mCounter;

	public static SecureSerialNumberManager sharedSecureSerialNumberManager() {
		if (sManager == null) {
			sManager = new SecureSerialNumberManager();
		}
		return sManager;
	}

	public void setOnVerificationServerStatusUpdatedListener(SecureSerialNumberManagerListener listener) {
		mListener = listener;
	}

	/**
	 * The blob starts empty again whatever the result, so a retried read fills it anew.
	 *
	 * @return STATUS_VERIFIED, STATUS_INCOMPLETE (retry) or STATUS_REFUSED.
	 */
	public int verify(SecureSerialNumberBlob blob, Context context) {
		byte[] bytes = blob.mBytes.toByteArray();
		blob.mBytes.reset();
		if (bytes.length < BLOB_SIZE) {
			return STATUS_INCOMPLETE;
		}
		byte[] plainText = Arrays.copyOfRange(bytes, 0, BLOB_SIZE - SIGNATURE_SIZE);
		byte[] signature = Arrays.copyOfRange(bytes, BLOB_SIZE - SIGNATURE_SIZE, BLOB_SIZE);
		try {
			if (!new XRSA(MAKER_CERTIFICATE).verifySignForPlaintext(plainText, signature)) {
				return STATUS_REFUSED;
			}
		} catch (SecureSerialNumberException e) {
			Logger.w(TAG, "secure serial number refused: " + e.getMessage());
			return STATUS_REFUSED;
		}
		mCounter = new DialogSerialNumber(plainText).getCounter();
		return STATUS_VERIFIED;
	}

	/**
	 * @return the counter of the last verified serial number.
	 */
	public int getCounter() {
		return mCounter;
	}

	/**
	 * Collects the serial number bytes as they are read; copy appends.
	 */
	public static class SecureSerialNumberBlob {
		private ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

		public void copy(byte[] data) {
			mBytes.write(data, 0, data.length);
		}
	}

	public interface SecureSerialNumberManagerListener {
		void verificationServerStatusUpdated(int status);
	}
}
