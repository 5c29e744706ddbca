/*
 * Reports the state of a file transfer as a Status plus progress figures for the percentage
 * complete, the bytes written and the total file size.
 */
package com.raldalia.platform.mw.communication.blemessaging;

public class DialogFileMessage {
	
	private Status mStatus;
	private int mPercentageComplete;
	private int mBytesWritten;
	private int mFileSize;
	
	/**
	 * Each status carries a code equal to its position in the declaration, from 0 to 3.
	 */
	public enum Status {
		TRANSFER_FAILED(0),
		TRANSFER_COMPLETE(1),
		TRANSFER_PROGRESS_UPDATE(2),
		FORMAT_COMPLETE(3);
		
		private final int mCode;
		
		Status(int code) {
			mCode = code;
		}
		
		public int getCode() {
			return mCode;
		}
	}

	public DialogFileMessage(Status status, int percentageComplete,
			int bytesWritten, int fileSize) {
		super();
		mStatus = status;
		mPercentageComplete = percentageComplete;
		mBytesWritten = bytesWritten;
		mFileSize = fileSize;
	}
	
	/**
	 * Status-only form that sets the percentage, bytes written and file size all to -1, so readers
	 * should check the status before using those figures.
	 */
	public DialogFileMessage(Status status) {
		this(status, -1, -1, -1);
	}

	public Status getStatus() {
		return mStatus;
	}

	public int getPercentageComplete() {
		return mPercentageComplete;
	}

	public int getBytesWritten() {
		return mBytesWritten;
	}

	public int getFileSize() {
		return mFileSize;
	}
}
