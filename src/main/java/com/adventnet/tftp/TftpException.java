package com.adventnet.tftp;

/**
* A <code>TftpException</code> carries the error code and the error message
* of a failed tftp transfer, as sent in a tftp ERROR packet.
*/

public class TftpException extends Exception
{
	/**
	 * The code is 0 for errors raised locally, such as a failed send, and otherwise the code from
	 * an ERROR packet.
	 */
	private short errorCode = 0;

	public TftpException ( short errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public TftpException ( String message)
	{
		this((short)0, message);
	}

	public short getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return getMessage();
	}
}
