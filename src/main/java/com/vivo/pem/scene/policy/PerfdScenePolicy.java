/*
 * Boosts performance through CmdLimiter commands and a command group while a scene is active.
 * dispatch turns off dfpsEnabled and arms a delayed ENTER on a handler bound to SceneMonitor2's
 * looper. enter then applies the base group entry and the start command. While active, frame
 * events raise the level, and each raise schedules EXIT_PERFD to fall back to perfdIdx after 500
 * ms. accept cancels a pending ENTER and re-enables dfps; if the policy had entered, it also
 * applies the fixed 1000 group entry and the stop command.
 */
package com.vivo.pem.scene.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.State;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class PerfdScenePolicy extends Policy
{
	private boolean active;

	private PerfdScenePolicy.PolicyHandler handler;
	/**
	 * Gap between frame events, in elapsedRealtime milliseconds.
	 */
	private long lastTimestamp, frameDelta;

	private long coldTimeMs, warmTimeMs, waitTime;
	private CmdLimiter.Cmd startCmd, stopCmd, initCmd, minPerfdCmd;
	private CmdLimiter.CmdGroup gpHandle;

	/**
	 * perfdLevel is the computed level and currentLevel the last applied one; the group entry used
	 * is perfdIdx plus the level.
	 */
	private int perfdIdx, baseLevel, perfdLevel, currentLevel, burstCount;

	private SceneRestore perfdHelper;

	public PerfdScenePolicy(String name)
	{
		super(name);
		baseLevel = 2;
		active = false;
		coldTimeMs = 30 * 1000;
		warmTimeMs = 1 * 1000;

		waitTime = 0;

		startCmd = stopCmd = initCmd = minPerfdCmd = null;
		gpHandle = null;

		perfdIdx = 1000;
		currentLevel = 0;
		perfdHelper = SceneRestore.getDefault();

		handler = new PolicyHandler(SceneMonitor2.getLooper());
	}

	@Override
	public boolean dispatch(int type, Object treeParam)
	{
		if (enabled) return enabled;
		// need wait time
		{
			// A positive type always waits the full cold time.
			if (type > 0) waitTime = coldTimeMs;
			else
			{
				StateBase.PackageState v = (State.PackageState) treeParam;
				// Otherwise the wait is the rest of the cold period, floored at warmTimeMs. With
				// cold 30000, a 25000 gap gives 5000, and a 29500 gap gives 500, which becomes
				// 1000.
				long tmp = coldTimeMs - (v.lastTime - v.totalTimeLast);
				waitTime = tmp;
				waitTime = (tmp < warmTimeMs) ? warmTimeMs : tmp;
			}
		}
		handler.sendMessageDelayed(handler.obtainMessage(PolicyHandler.ENTER, treeParam), waitTime);
		SceneMonitor2.dfpsEnabled = false;
		enabled = true;

		if(PemCore.isAndroid9) VLog.v("SceneMonitor", "start " + name + ", waitTime = " + waitTime);
		return enabled;
	}

	@Override
	public boolean accept(Object treeParam)
	{
		if (!enabled) return true;
		SceneMonitor2.dfpsEnabled = true;

		enabled = false;
		// A stop during the wait never enters; EXIT messages still queued are dropped by
		// handleMessage because enabled is now false.
		handler.removeMessages(PolicyHandler.ENTER);

		if (active)
		{
			active = false;

			limiter.limitGroup(1000, gpHandle);
			if (minPerfdCmd != null) limiter.limit(minPerfdCmd);

			if (stopCmd != null)
			{
				limiter.limit(stopCmd);
				// perfdHelper is entered here and exited in enter, so the two calls pair across a
				// start and a stop.
				perfdHelper.enter();
			}
			if(PemCore.isAndroid9) VLog.v("SceneMonitor", "quit " + name);
		}

		if(PemCore.isAndroid9) VLog.v("SceneMonitor", "stop " + name);

		return true;
	}

	@Override
	public Object handle(int type, Object treeParam)
	{
		if (type == 100)
		{
			// Runs the init command on the handler's thread.
			if (initCmd != null) handler.post(new InitTask(name, initCmd));
		}
		return null;
	}

	@Override
	public boolean handleEvent(int event, int val, Object treeParam)
	{
		if (active)
		{
			switch (event)
			{
				// frame event, val is the reported delay
				case 7:
					{
						long curr = SystemClock.elapsedRealtime();
						frameDelta = curr - lastTimestamp;
						lastTimestamp = curr;
						// With baseLevel 2, each gap under 1000 ms adds one, and a gap of 1000 to
						// 1999 ms resets the level to 2. Every 11th consecutive gap under 2000 ms
						// first subtracts one, and a gap of 2000 ms or more resets the count and
						// the level. A val above 20 adds one more, and above 40 another.
						if (frameDelta < 2000)
						{
							++burstCount;
							if (burstCount > 10)
							{
								burstCount = 0;
								--perfdLevel;
							}

							if (frameDelta < 1000) ++perfdLevel;
							else perfdLevel = baseLevel;
						}
						else
						{
							burstCount = 0;
							perfdLevel = baseLevel;
						}
						if (val > 20) ++perfdLevel;
						if (val > 40) ++perfdLevel;

						applyLevel(perfdLevel);
					}
					break;
				// activity pause
				case 15:
					if (EmptyPolicy2.apStart != null)
					{
						limiter.limit(EmptyPolicy2.apStart);
						if(PemCore.isAndroid9) VLog.v("SceneMonitor", name + " do for activity pause");
					}
					// Pause also applies EmptyPolicy2.pfapLimit through the same raise-only path.
					applyLevel(EmptyPolicy2.pfapLimit);
					break;
				// activity resume
				case 11:
					if (EmptyPolicy2.apStop != null)
					{
						limiter.limit(EmptyPolicy2.apStop);
						if(PemCore.isAndroid9) VLog.v("SceneMonitor", name + " do for activity resmue");
					}
					break;
			}
		}
		return true;
	}

	private void enter()
	{
		{
			active = true;

			currentLevel = 0;
			limiter.limitGroup(perfdIdx, gpHandle);
			if (minPerfdCmd != null) limiter.limit(minPerfdCmd);
			if (startCmd != null)
			{
				limiter.limit(startCmd);
				perfdHelper.exit();
			}
			if(PemCore.isAndroid9) VLog.v("SceneMonitor", "enter " + name);
		}
	}

	private void applyLevel(int level)
	{
		// Only raises or repeats the level; a lower one is ignored until EXIT_PERFD resets
		// currentLevel to 0. Each accepted call restarts the 200 ms EXIT_MIN_PERFD and 500 ms
		// EXIT_PERFD timers.
		if (level >= currentLevel)
		{
			currentLevel = level;
			handler.removeMessages(PolicyHandler.EXIT_MIN_PERFD);
			if (minPerfdCmd != null) handler.sendEmptyMessageDelayed(PolicyHandler.EXIT_MIN_PERFD, 2 * 100);
			limiter.limitGroup(perfdIdx + level, gpHandle);
			handler.removeMessages(PolicyHandler.EXIT_PERFD);
			handler.sendEmptyMessageDelayed(PolicyHandler.EXIT_PERFD, 5 * 100);
			if(PemCore.isAndroid9) VLog.v("SceneMonitor", name + " perfd " + level);
		}
	}

	@Override
	public void setAttribute(String attr, String val) throws IllegalArgumentException
	{
		if (attr.equals("perfd_level")) baseLevel = Integer.valueOf(val);
		else if (attr.equals("coldtime")) coldTimeMs = Long.valueOf(val);
		else if (attr.equals("warmtime")) warmTimeMs = Long.valueOf(val);
		else if (attr.equals("gp")) gpHandle = limiter.getGroup("gp" + val);
		else if (attr.equals("idx")) perfdIdx = Integer.valueOf(val);
		else if (attr.equals("emin")) minPerfdCmd = limiter.getCmd(val);
		else if (attr.equals("start")) startCmd = limiter.getCmd(val);
		else if (attr.equals("stop")) stopCmd = limiter.getCmd(val);
		else if (attr.equals("init")) initCmd = limiter.getCmd(val);
		else if (attr.equals("restore")) perfdHelper = SceneRestore.get(val, 0);
	}

	@Override
	public void parseArgs(XmlPullParser xp, boolean isInline) throws IllegalArgumentException
	{
	}

	public final class PolicyHandler extends Handler
	{
		public static final int ENTER = 3;
		public static final int EXIT_PERFD = 1;
		public static final int EXIT_MIN_PERFD = 2;

		public PolicyHandler(Looper looper)
		{
			super(looper, null, true);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (enabled) switch (msg.what)
			{
				case EXIT_MIN_PERFD:
				{
					limiter.limit(minPerfdCmd);
					if(PemCore.isAndroid9) VLog.v("SceneMonitor", name + " exitMinPerfd");
				}
				break;
				case EXIT_PERFD:
				{
					// Resets only after a raise; at level 0 nothing is reapplied.
					if (currentLevel >= 1)
					{
						currentLevel = 0;
						limiter.limitGroup(perfdIdx, gpHandle);
						if(PemCore.isAndroid9) VLog.v("SceneMonitor", name + " exitPerfd");
					}
				}
				break;
				case ENTER:
				{
					enter();
				}
			}
		}
	}
}
