/*
 * A Runnable whose run ends the whole process with exit status zero.
 */
package com.zenbevio.hv;

final class ExitRunnable implements Runnable
	{
		public void run()
		{
            System.exit(0);
	    }
	}
