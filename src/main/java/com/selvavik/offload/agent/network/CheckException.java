/*
 * Checked exception thrown by a connectivity check, optionally wrapping the failure that caused
 * it.
 */
package com.selvavik.offload.agent.network;

public class CheckException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CheckException()
	{
	}


	public CheckException( Throwable throwable )
	{
		super(throwable);
	}
}
