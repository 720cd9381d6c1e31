/*
 * Sends configured commands to the inherited limiter when voice activity in an app starts or
 * stops, when a camera app comes to or leaves the front, and when the foreground app's category
 * changes. setAttribute maps each configured key to a command from limiter.getCmd or to a switch,
 * and passes type rules to TypeUtils.parseRules with this policy as the callback. handleEvent
 * routes events by type, while started, cameraPlaying and lastValue keep repeated events from
 * sending the same start or category command again. createValue turns a rule value into an
 * Integer, and applyValue uses it to mark a package as a voice app when the package's
 * voiceAppValid flag is false.
 */
package com.vivo.pem.scene.policy;

import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.alarm.TypeUtils;
import com.vivo.pem.scene.SceneMonitor2;

import org.xmlpull.v1.XmlPullParser;

import vivo.util.VLog;

public class VoicePolicy
  extends Policy
  implements TypeUtils.TypeCallback
{
  /**
   * Single instance, created by obtain and registered through SceneMonitor2.setAudioPolicy.
   */
  private static VoicePolicy instance;
  private boolean appEnabled = false;
  private boolean cameraEnabled = false;
  private boolean cameraPlaying = false;
  /**
   * Registration passed to every TypeUtils.parseRules call in setAttribute.
   */
  private TypeUtils.TypeRegistration argsHolder = TypeUtils.createRegistration(this);
  /**
   * Commands for the foreground categories 0, 1 and 2 computed in applyVoiceState, set by the
   * insz, inso and inst keys.
   */
  private CmdLimiter.Cmd[] inSounds = new CmdLimiter.Cmd[3];
  /**
   * -1 matches no category, so the first applyVoiceState call always sends a command.
   */
  private int lastValue = -1;
  private CmdLimiter.Cmd mCameraStartSound = null;
  private CmdLimiter.Cmd mCameraStopSound = null;
  private CmdLimiter.Cmd mStartSound = null;
  private CmdLimiter.Cmd mStopSound = null;
  private CmdLimiter.Cmd mVideoChatStartSound = null;
  /**
   * True between a start command and its stop; a second start event is ignored while it is set.
   */
  private boolean started = false;
  /**
   * Global voice switch, on unless the voice key sets it to 0 or below; each app's own switch must
   * also be on.
   */
  private boolean voiceEnabled = true;
  
  public VoicePolicy(String paramString)
  {
    super(paramString);
  }
  
  public static Policy obtain(String paramString)
  {
    if (instance == null)
    {
      instance = new VoicePolicy(paramString);
      SceneMonitor2.setAudioPolicy(instance);
    }
    else
    {
      instance.name = paramString;
    }
    return instance;
  }
  
  /**
   * Sends the category command only when the category differs from the last one. For example,
   * going from a camera app to a voice app, 2 then 1, sends inSounds[1].
   */
  private void applyVoiceState(State.PackageState paramPackageState)
  {
    if (paramPackageState == null) {
      return;
    }
    // 0: none, 1: voice app in front, 2: camera app in front
    int i = 0;
    if (StateBase.T_CAMERA_APP > 0L) {
      i = 2;
    } else if (paramPackageState.processRecordState.sceneState.voiceApp) {
      i = 1;
    }
    if (PemCore.isAndroid9)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append(name);
      localStringBuilder.append("stateForApp newValue = ");
      localStringBuilder.append(i);
      localStringBuilder.append(", lastValue = ");
      localStringBuilder.append(lastValue);
      localStringBuilder.append(", T_CAMERA_APP = ");
      localStringBuilder.append(StateBase.T_CAMERA_APP);
      localStringBuilder.append(", mVoiceApp = ");
      localStringBuilder.append(paramPackageState.processRecordState.sceneState.voiceApp);
      VLog.v("VoicePly", localStringBuilder.toString());
    }
    if (i != lastValue)
    {
      lastValue = i;
      CmdLimiter.Cmd localCmd = inSounds[lastValue];
      limiter.limit(localCmd);
    }
  }
  
  /**
   * Stops the policy, sending the stop command first if a voice start is still open.
   */
  @Override
  public boolean accept(Object paramObject)
  {
    if (!enabled) {
      return true;
    }
    enabled = false;
    if (started)
    {
      limiter.limit(mStopSound);
      started = false;
    }
    if (PemCore.isAndroid9)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append(name);
      localStringBuilder.append("VoicePolicy stop");
      VLog.v("VoicePly", localStringBuilder.toString());
    }
    return true;
  }
  
  /**
   * Sends the stop command on every call, plus the camera stop when camera handling is on, even
   * when the policy is already enabled. Only the first call after a stop logs and sets enabled.
   */
  @Override
  public boolean dispatch(int paramInt, Object paramObject)
  {
    limiter.limit(mStopSound);
    started = false;
    if (cameraEnabled)
    {
      cameraPlaying = false;
      limiter.limit(mCameraStopSound);
    }
    if (enabled) {
      return true;
    }
    if (PemCore.isAndroid9)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append(name);
      localStringBuilder.append("VoicePolicy start");
      VLog.v("VoicePly", localStringBuilder.toString());
    }
    enabled = true;
    return true;
  }
  
  @Override
  public Object handle(int paramInt, Object paramObject)
  {
    return null;
  }
  
  /**
   * Event 32 rechecks the camera and the current package, and event 0 passes a PackageState; both
   * return true. Every other event needs an AppState and returns false when none is passed. Events
   * 16 and 17 start on a positive value and stop otherwise.
   */
  @Override
  public boolean handleEvent(int paramInt1, int paramInt2, Object paramObject)
  {
    if (PemCore.isAndroid9)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append("which:");
      localStringBuilder.append(paramInt1);
      localStringBuilder.append(", pkgName:");
      localStringBuilder.append(State.CPKG.packageName);
      localStringBuilder.append(", setCamera:");
      localStringBuilder.append(cameraEnabled);
      localStringBuilder.append(", setApp:");
      localStringBuilder.append(appEnabled);
      VLog.v("VoicePly", localStringBuilder.toString());
    }
    if (32 == paramInt1)
    {
      // The camera start goes out once when T_CAMERA_APP becomes positive, and the camera stop
      // goes out once when it is no longer positive. While the camera is already playing, the
      // return below also skips the category check.
      if (cameraEnabled) {
        if (StateBase.T_CAMERA_APP > 0L)
        {
          if (cameraPlaying) {
            return true;
          }
          cameraPlaying = true;
          limiter.limit(mCameraStartSound);
        }
        else if (cameraPlaying)
        {
          cameraPlaying = false;
          limiter.limit(mCameraStopSound);
        }
      }
      if (appEnabled) {
        applyVoiceState(State.CPKG);
      }
      return true;
    }
    if (paramInt1 == 0)
    {
      if (appEnabled) {
        applyVoiceState((State.PackageState)paramObject);
      }
      return true;
    }
    if (paramObject == null) {
      return false;
    }
    State.AppState localAppState = (State.AppState)paramObject;
    if (PemCore.isAndroid9)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append("mSet:");
      localStringBuilder.append(started);
      localStringBuilder.append(", setVoice:");
      localStringBuilder.append(voiceEnabled);
      localStringBuilder.append(", setAppVoice:");
      localStringBuilder.append(localAppState.dr.sceneCounter.voiceEnabled);
      localStringBuilder.append(", arg:");
      localStringBuilder.append(paramInt2);
      VLog.v("VoicePly", localStringBuilder.toString());
    }
    // Start and stop only act when both the app's voice switch and the global one are on.
    if ((localAppState.dr.sceneCounter.voiceEnabled) && (voiceEnabled))
    {
      if (paramInt1 != 16)
      {
        if (paramInt1 != 17) {
          return true;
        }
        // For event 17 the start also needs stateFlags[1] to be positive, and a configured video
        // chat command is sent in place of the plain start when the app is in video chat.
        if (paramInt2 > 0)
        {
          if ((started) || (localAppState.stateFlags[1] <= 0)) {
            return true;
          }
          started = true;
          if ((mVideoChatStartSound != null) && (localAppState.ptary != null) && (localAppState.ptary.isVideoChat))
          {
            limiter.limit(mVideoChatStartSound);
            return true;
          }
          limiter.limit(mStartSound);
          return true;
        }
        if (started)
        {
          started = false;
          limiter.limit(mStopSound);
          return true;
        }
        return true;
      }
      // Event 16 follows the same rules as event 17 but checks stateFlags[0].
      if (paramInt2 > 0)
      {
        if ((started) || (localAppState.stateFlags[0] <= 0)) {
          return true;
        }
        started = true;
        if ((mVideoChatStartSound != null) && (localAppState.ptary != null) && (localAppState.ptary.isVideoChat))
        {
          limiter.limit(mVideoChatStartSound);
          return true;
        }
        limiter.limit(mStartSound);
        return true;
      }
      if (started)
      {
        started = false;
        limiter.limit(mStopSound);
      }
    }
    return true;
  }
  
  /**
   * Clears the voice-app mark of a package whose voiceAppValid flag is false.
   */
  @Override
  public void onAppChanged(State.PackageState paramPackageState)
  {
    if (paramPackageState != null)
    {
      SceneMonitor2.SceneConfig2 localVoiceConfig = paramPackageState.processRecordState.sceneState;
      if (!localVoiceConfig.voiceAppValid) {
        localVoiceConfig.voiceApp = false;
      }
    }
  }
  
  @Override
  public void parseArgs(XmlPullParser paramXmlPullParser, boolean paramBoolean)
    throws IllegalArgumentException
  {}
  
  /**
   * Keys not listed are ignored. camera, voice and app are turned on by a number above 0, so "1"
   * turns one on and "0" turns it off, while a non-numeric value throws NumberFormatException.
   * suptype, type and subtype parse rules at levels 0, 1 and 2.
   */
  @Override
  public void setAttribute(String paramString1, String paramString2)
    throws IllegalArgumentException
  {
    if (paramString1.equals("start"))
    {
      mStartSound = limiter.getCmd(paramString2);
    }
    else if (paramString1.equals("stop"))
    {
      mStopSound = limiter.getCmd(paramString2);
    }
    else if (paramString1.equals("cstart"))
    {
      mCameraStartSound = limiter.getCmd(paramString2);
    }
    else if (paramString1.equals("cstop"))
    {
      mCameraStopSound = limiter.getCmd(paramString2);
    }
    else if (paramString1.equals("insz"))
    {
      inSounds[0] = limiter.getCmd(paramString2);
    }
    else if (paramString1.equals("inso"))
    {
      inSounds[1] = limiter.getCmd(paramString2);
    }
    else if (paramString1.equals("inst"))
    {
      inSounds[2] = limiter.getCmd(paramString2);
    }
    else if (paramString1.equals("camera"))
    {
      if (Integer.valueOf(paramString2).intValue() > 0) {
        cameraEnabled = true;
      } else {
        cameraEnabled = false;
      }
    }
    else if (paramString1.equals("voice"))
    {
      if (Integer.valueOf(paramString2).intValue() > 0) {
        voiceEnabled = true;
      } else {
        voiceEnabled = false;
      }
    }
    else if (paramString1.equals("app"))
    {
      if (Integer.valueOf(paramString2).intValue() > 0) {
        appEnabled = true;
      } else {
        appEnabled = false;
      }
    }
    else if (paramString1.equals("videoChat"))
    {
      mVideoChatStartSound = limiter.getCmd(paramString2);
    }
    else if (paramString1.equals("suptype"))
    {
      TypeUtils.parseRules(paramString2, 0, argsHolder, SceneMonitor2.getHandler(), Policy.collectNames);
    }
    else if (paramString1.equals("type"))
    {
      TypeUtils.parseRules(paramString2, 1, argsHolder, SceneMonitor2.getHandler(), Policy.collectNames);
    }
    else if (paramString1.equals("subtype"))
    {
      TypeUtils.parseRules(paramString2, 2, argsHolder, SceneMonitor2.getHandler(), Policy.collectNames);
    }
  }
  
  /**
   * Marks the package as a voice app when the value is above 0, but only if its voiceAppValid flag
   * is false and a value is given. The value must be an Integer.
   */
  @Override
  public void applyValue(State.PackageState paramPackageState, Object paramObject)
  {
    if (paramPackageState != null)
    {
      SceneMonitor2.SceneConfig2 localVoiceConfig = paramPackageState.processRecordState.sceneState;
      if ((!localVoiceConfig.voiceAppValid) && (paramObject != null)) {
        localVoiceConfig.voiceApp = (((Integer)paramObject).intValue() > 0);
      }
    }
  }
  
  /**
   * Parses the rule text as an integer, so "1" gives 1, and non-numeric text throws
   * NumberFormatException. The Integer is returned even when it is negative.
   */
  @Override
  public Object createValue(TypeUtils.TypeKey paramTypeKey, String paramString)
  {
    if (paramString == null) {
      return null;
    }
    if (PemCore.isAndroid9)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append(paramTypeKey.type);
      localStringBuilder.append(":");
      localStringBuilder.append(paramTypeKey.subType);
      localStringBuilder.append(" voice will to :");
      localStringBuilder.append(paramString);
      VLog.v("VoicePly", localStringBuilder.toString());
    }
    Integer localInteger = Integer.valueOf(paramString);
    // a negative value drops the rule
    if (localInteger.intValue() < 0) {
      paramTypeKey.remove = true;
    }
    return localInteger;
  }
}
