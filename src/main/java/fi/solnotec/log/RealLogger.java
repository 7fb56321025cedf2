/*
 * Maps each level of Logger onto the matching android.util.Log call, so output reaches logcat once
 * Logger's getLogger builds this subclass.
 */
package fi.solnotec.log;

import android.util.Log;

class RealLogger extends Logger
{
	@Override
	protected synchronized void writeLogE(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	@Override
	protected synchronized void writeLogE(String tag, String msg, Throwable tr)
	{
		// An empty message is skipped so that only the stack trace is logged; the trace is written
		// either way.
		if (msg.length() > 0)
		{
			Log.e(tag, msg);
		}

		Log.e(tag, Log.getStackTraceString(tr));
	}

	@Override
	protected synchronized void writeLogW(String tag, String msg)
	{
		Log.w(tag, msg);
	}

	@Override
	protected synchronized void writeLogI(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	@Override
	protected synchronized void writeLogD(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	@Override
	protected synchronized void writeLogV(String tag, String msg)
	{
		Log.v(tag, msg);
	}
}
