/*
 * Schedules and shows up to three sleep-mode prompts, driven by integer codes that each run on the
 * handler as a MagicTask, whether they arrive through onEvent or are posted directly. Code 158
 * checks whether enough days have passed since the base time or the last prompt. If so, it asks
 * the AI ability for a predicted time and sets a one-shot 157 alarm half an hour before it;
 * otherwise it sets a daily 158 alarm. Code 157 runs a chain of guards and either shows the prompt
 * or sets a wait flag that a retry method later clears. onEvent and doTestNote post nothing until
 * init has stored the handler, and each change to the static count, time or switch is followed by
 * PtmConfig.saveRemindFile.
 */
package com.vivo.pem.pattern;

import android.os.Handler;
import android.provider.Settings;
import android.util.Pair;

import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.pem.core.EventListener;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.core.PemUtils2;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateBase;
import com.vivo.pem.core.alarm.AlarmFacade;
import com.vivo.pem.core.category.ConfigProvider;
import com.vivo.pem.pattern.ai.AiAbilityManager;
import com.vivo.pem.pattern.ui.SleepModeManager;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import vivo.util.VLog;

public final class AiNotifyScheduler implements EventListener {
  /**
   * Number of prompts shown so far; toNotify refuses at 3, and showNotify stops rearming the daily
   * alarm once it reaches 3.
   */
  public static int notifyCount;
  /**
   * Start point for the first prompt's day count in isNotifyDue.
   */
  public static long reachBaseTimeA;
  /**
   * Once true, toNotify shows nothing and init schedules nothing.
   */
  public static boolean userSwitchOn;
  /**
   * Codes handled by MagicTask: 158 re-evaluates scheduling, 157 attempts the prompt, and 159
   * shows the dialog with no checks.
   */
  private static final int magic_notify = 158;
  private static final int magic_reach = 157;
  private static final int magic_test = 159;
  private static final int maxNotifyCount = 3;
  /**
   * Time of the most recent prompt, and the base for the second and later day counts.
   */
  public static long lastNoteTime = 0L;
  Handler handler;
  /**
   * Each wait flag records why toNotify deferred; the matching retry method clears it and reposts
   * code 157.
   */
  public boolean waitAudio = false;
  public boolean waitCamera = false;
  public boolean waitScreen = false;
  public boolean waitSwitch = false;
  /**
   * 18,000,000 ms is five hours.
   */
  private long defaultMaxDelay = 18000000L;
  /**
   * Target set whenever getNextNotifyTime reaches its half-hour step, even if it then rejects the
   * time as too late; it starts at 0, so before any prediction checkTimeFail sees a very large
   * delay.
   */
  private long nextNotifyTime = 0L;

  /**
   * Handles code 158: when the prompt is due and a prediction is usable, it cancels the daily 158
   * alarm and arms a one-shot 157 alarm at nextNotifyTime; in every other case it arms the daily
   * 158 alarm so the check repeats.
   */
  private void setNotifyAlarm() {
    long l = System.currentTimeMillis();
    if (isNotifyDue(l)) {
      if (getNextNotifyTime(l) > 0L) {
        String str;
        AlarmFacade.cancelAlarm(0, 158, this);
        AlarmFacade.setAbsoluteAlarm(1, nextNotifyTime, 157, this);
        if (PemCore.pemEnabled) {
          str = "PEM_PTM";
          StringBuilder stringBuilder = new StringBuilder();
          stringBuilder.append("AINotify setNotifyAlarm mNextNotifyTime = ");
          stringBuilder.append(PemUtils2.dateFormat.format(new Date(nextNotifyTime)));
          VLog.v(str, stringBuilder.toString());
        } else {
          return;
        } 
      } else {
        String str;
        AlarmFacade.setDailyAlarm(true, 158, this, 0);
        if (PemCore.pemEnabled) {
          str = "PEM_PTM";
          StringBuilder stringBuilder = new StringBuilder();
          stringBuilder.append("AINotify setNotifyAlarm setDayHourAlarm ");
          stringBuilder.append(0);
          VLog.v(str, stringBuilder.toString());
        } else {
          return;
        } 
      } 
    } else {
      String str;
      AlarmFacade.setDailyAlarm(true, 158, this, 0);
      if (PemCore.pemEnabled) {
        str = "PEM_PTM";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("AINotify setNotifyAlarm setDayHourAlarm ");
        stringBuilder.append(0);
        VLog.v(str, stringBuilder.toString());
      } else {
        return;
      } 
    } 
  }

  /**
   * Handles code 157: guards run in a fixed order, the first failing one returns, and only when
   * all pass does showNotify run, so a deferred prompt is checked again against the count, mode,
   * provisioning and time window on retry.
   */
  private void toNotify() {
    if (userSwitchOn || this.notifyCount >= 3) {
      if (PemCore.pemEnabled) {
        String str = "PEM_PTM";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("AINotify toNotify mUserSwitch = ");
        stringBuilder.append(userSwitchOn);
        stringBuilder.append(", mNotifyCnt = ");
        stringBuilder.append(this.notifyCount);
        VLog.v(str, stringBuilder.toString());
        return;
      } 
      return;
    } 
    if (PemCore.factoryMode) {
      if (PemCore.pemEnabled)
        VLog.v("PEM_PTM", "AINotify toNotify, now in factory mode"); 
      return;
    } 
    // device_provisioned defaults to 1, so a missing setting counts as provisioned; 0 returns
    // without showing or rescheduling anything.
    if (Settings.Global.getInt(PemCore.appContext.getContentResolver(), "device_provisioned", 1) == 0) {
      if (PemCore.pemEnabled)
        VLog.v("PEM_PTM", "AINotify toNotify, now in setup wizard"); 
      return;
    } 
    long l = System.currentTimeMillis();
    // checkTimeFail both rejects a stale target and reschedules, so returning here leaves a new
    // alarm in place.
    if (checkTimeFail(l)) {
      if (PemCore.pemEnabled) {
        String str = "PEM_PTM";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("AINotify toNotify checkTimeFail curTime = ");
        stringBuilder.append(PemUtils2.dateFormat.format(new Date(l)));
        stringBuilder.append(", mMaxDelayTime = ");
        stringBuilder.append(PatternMonitor.config.maxDelayTime);
        VLog.v(str, stringBuilder.toString());
      } 
      return;
    } 
    // Screen off defers the prompt; retryWaitScreen clears the flag and retries after five
    // seconds.
    if (!StateBase.SCREEN) {
      this.waitScreen = true;
      if (PemCore.pemEnabled) {
        String str = "PEM_PTM";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("AINotify toNotify mWaitScreen = ");
        stringBuilder.append(this.waitScreen);
        VLog.v(str, stringBuilder.toString());
        return;
      } 
      return;
    } 
    ConfigProvider.ConfigItem configItem = State.CPKG.source;
    // A current package whose config source has order 1000 defers with waitSwitch alone; a missing
    // or different source goes on to the audio and camera checks.
    if (configItem == null || configItem.order != 1000) {
      // A positive flag at index 1 for the current package sets both waitAudio and waitSwitch, so
      // either retryAfterAudio or retryAfterSwitch releases it.
      if (State.CPKG.appState.stateFlags[1] > 0) {
        this.waitAudio = true;
        this.waitSwitch = true;
        if (PemCore.pemEnabled) {
          String str = "PEM_PTM";
          StringBuilder stringBuilder = new StringBuilder();
          stringBuilder.append("AINotify toNotify mWaitAudio = ");
          stringBuilder.append(this.waitAudio);
          VLog.v(str, stringBuilder.toString());
          return;
        } 
        return;
      } 
      // A running camera package defers only when flags 0 and 1 are both positive, on the package
      // itself or else on its parent; in any other case the prompt is shown.
      if (State.CAMERA_PKG != null && State.CAMERA_PKG.isRunning) {
        if (State.CAMERA_PKG.appState.stateFlags[0] > 0 && State.CAMERA_PKG.appState.stateFlags[1] > 0) {
          this.waitCamera = true;
          if (PemCore.pemEnabled) {
            String str = "PEM_PTM";
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("AINotify toNotify mWaitCamera = ");
            stringBuilder.append(this.waitCamera);
            VLog.v(str, stringBuilder.toString());
            return;
          } 
          return;
        } 
        if (State.CAMERA_PKG.parent != null && ((State.PackageState)State.CAMERA_PKG.parent).appState.stateFlags[0] > 0 && ((State.PackageState)State.CAMERA_PKG.parent).appState.stateFlags[1] > 0) {
          this.waitCamera = true;
          if (PemCore.pemEnabled) {
            String str = "PEM_PTM";
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("AINotify toNotify mWaitCamera = ");
            stringBuilder.append(this.waitCamera);
            VLog.v(str, stringBuilder.toString());
            return;
          } 
          return;
        } 
        showNotify(l);
        return;
      } 
      showNotify(l);
      return;
    } 
    this.waitSwitch = true;
    if (PemCore.pemEnabled) {
      String str = "PEM_PTM";
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("AINotify toNotify mWaitSwitch = ");
      stringBuilder.append(this.waitSwitch);
      VLog.v(str, stringBuilder.toString());
    } 
  }

  /**
   * retryAfterAudio and retryAfterSwitch clear the same two flags, so either one undoes the
   * deferral set at the audio check.
   */
  public void retryAfterAudio() {
    boolean bool = false;
    this.waitAudio = bool;
    this.waitSwitch = bool;
    this.handler.postDelayed(new MagicTask(157), 1000L);
  }

  public void retryAfterCamera() {
    this.waitCamera = false;
    this.handler.postDelayed(new MagicTask(157), 1000L);
  }

  public void retryAfterSwitch() {
    boolean bool = false;
    this.waitAudio = bool;
    this.waitSwitch = bool;
    this.handler.postDelayed(new MagicTask(157), 1000L);
  }

  public void retryWaitScreen() {
    this.waitScreen = false;
    this.handler.postDelayed(new MagicTask(157), 5000L);
  }

  /**
   * A second call neither changes state nor saves again.
   */
  public void onUserSwitchOn() {
    if (userSwitchOn)
      return; 
    userSwitchOn = true;
    PtmConfig.saveRemindFile();
  }

  /**
   * The first prompt is measured from reachBaseTimeA. Later prompts are measured from the previous
   * prompt, with secondTime for the second and thirdTime after that.
   */
  private boolean isNotifyDue(long curTime) {
    if (notifyCount == 0)
      return reachTime(reachBaseTimeA, PatternMonitor.config.firstTime, curTime); 
    if (notifyCount == 1)
      return reachTime(lastNoteTime, PatternMonitor.config.secondTime, curTime); 
    return reachTime(lastNoteTime, PatternMonitor.config.thirdTime, curTime);
  }

  /**
   * Returns 23:59:59.999 on curTime's local day; Calendar fields 11 to 14 are hour of day, minute,
   * second and millisecond.
   */
  private long endOfDay(long curTime) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(curTime);
    calendar.set(11, 23);
    calendar.set(12, 59);
    calendar.set(13, 59);
    calendar.set(14, 999);
    return calendar.getTimeInMillis();
  }

  /**
   * Records and saves the prompt before rearming; the daily 158 alarm starts the next due check
   * against secondTime or thirdTime, and after the third prompt none is set, so the cycle ends.
   */
  private void showNotify(long curTime) {
    SleepModeManager.showSleepModeDialog();
    this.notifyCount++;
    lastNoteTime = curTime;
    PtmConfig.saveRemindFile();
    if (PemCore.pemEnabled) {
      String str = "PEM_PTM";
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("AINotify showNotify mNotifyCnt = ");
      stringBuilder.append(this.notifyCount);
      stringBuilder.append(", mLastNoteTime = ");
      stringBuilder.append(PemUtils2.dateFormat.format(new Date(lastNoteTime)));
      VLog.v(str, stringBuilder.toString());
    } 
    if (this.notifyCount >= 3)
      return; 
    AlarmFacade.setDailyAlarm(true, 158, this, 0);
  }

  /**
   * Turns the AI prediction into a prompt time 30 minutes earlier, or -1 when no time is
   * acceptable.
   */
  private long getNextNotifyTime(long curTime) {
    Pair<Integer, Integer> pair = null;
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(curTime);
    ResponseResult responseResult = AiAbilityManager.getInstance().syncRequestWithoutParams("0011-1_3_2");
    // set when the predicted time lies after the end of the current day
    boolean bool2 = false;
    try {
      if (responseResult != null) {
        if (PemCore.pemEnabled)
          VLog.d("PEM_PTM", "response=" + responseResult.toString()); 
        if (responseResult.getCode() == 200) {
          JSONObject jSONObject1 = new JSONObject(responseResult.getData());
          // getString and getDouble only check that the keys exist: a missing key throws and the
          // catch returns -1, while a missing result gives 0 through optLong and falls back to
          // 23:00.
          jSONObject1.getString("abilityId");
          JSONObject jSONObject2 = jSONObject1.getJSONObject("params");
          long l1 = jSONObject2.optLong("result");
          jSONObject2.getDouble("confidence");
          if (l1 > 0L) {
            pair = AiSleepTimeManager.toHourMinutePair(l1);
            if (l1 > endOfDay(curTime))
              bool2 = true; 
          } 
        } 
      } else {
        if (PemCore.pemEnabled)
          VLog.v("PEM_PTM", "AINotify request response == null");
      } 
    } catch (Exception exception) {
      if (PemCore.pemEnabled)
        VLog.v("PEM_PTM", "AINotify WakeSleepInfo == null"); 
      return -1L;
    } 
    if (pair == null) {
      if (PemCore.pemEnabled)
        VLog.v("PEM_PTM", "AINotify pair == null"); 
      // The 23:00 fallback is not flagged as next-day, so it passes the hour-20 check and yields
      // 22:30.
      pair = new Pair<Integer, Integer>(Integer.valueOf(23), Integer.valueOf(0));
    } 
    if (PemCore.pemEnabled) {
      String str = "PEM_PTM";
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("AINotify getNextNotifyTime hour = ");
      stringBuilder.append(pair.first);
      stringBuilder.append(", minute = ");
      stringBuilder.append(pair.second);
      VLog.v(str, stringBuilder.toString());
    } 
    // A next-day prediction is kept only before 03:00 and moves to tomorrow when the current hour
    // is past it, e.g. at 22:10 a 01:30 prediction becomes 01:00 tomorrow; a same-day prediction
    // must be 20:00 or later.
    if (bool2) {
      if (pair.first.intValue() >= 3)
        return -1L; 
      if (calendar.get(11) > pair.first.intValue())
        calendar.add(5, 1); 
    } else {
      if (pair.first.intValue() < 20)
        return -1L; 
    } 
    // Seconds and milliseconds stay as they were in curTime.
    calendar.set(11, pair.first.intValue());
    calendar.set(12, pair.second.intValue());
    // notify half an hour before the predicted time
    this.nextNotifyTime = calendar.getTimeInMillis() - 1800000L;
    // The target is already stored when this check rejects it, so checkTimeFail measures later
    // delays from it; a target in the future gives a negative delay and is returned.
    long l2 = curTime - this.nextNotifyTime;
    if (l2 >= PatternMonitor.config.maxDelayTime) {
      if (PemCore.pemEnabled) {
        String str = "PEM_PTM";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("AINotify getNextNotifyTime delayTime = ");
        stringBuilder.append(l2);
        stringBuilder.append(", mMaxDelayTime = ");
        stringBuilder.append(PatternMonitor.config.maxDelayTime);
        VLog.v(str, stringBuilder.toString());
      } 
      return -1L;
    } 
    if (PemCore.pemEnabled) {
      String str = "PEM_PTM";
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("AINotify getNextNotifyTime mNextNotifyTime = ");
      stringBuilder.append(PemUtils2.dateFormat.format(new Date(this.nextNotifyTime)));
      VLog.v(str, stringBuilder.toString());
    } 
    return this.nextNotifyTime;
  }

  @Override
  public void onEvent(int magic, int data, long timestamp) {
    // Hands the code to the handler's thread as a MagicTask; with no handler yet, the event is
    // only logged.
    if (this.handler != null)
      this.handler.post(new MagicTask(magic)); 
    if (PemCore.pemEnabled) {
      String str = "PEM_PTM";
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("ModeStateControl noteAlarmTrigger magic = ");
      stringBuilder.append(magic);
      stringBuilder.append(", type = ");
      stringBuilder.append(data);
      VLog.v(str, stringBuilder.toString());
    } 
  }

  /**
   * Stores the handler that every later MagicTask and retry is posted to. If the switch is already
   * on, or the config enables sleep (which turns the switch on and saves it), nothing is
   * scheduled. Otherwise, while fewer than three prompts have been shown, the first 158 check runs
   * five seconds later if the AI ability manager is ready; if it is not ready, an AiResultCallback
   * is registered with it instead.
   */
  public void init(Handler handler) {
    this.handler = handler;
    if (userSwitchOn) {
      if (PemCore.pemEnabled) {
        String str = "PEM_PTM";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("AINotify init mUserSwitch = ");
        stringBuilder.append(userSwitchOn);
        VLog.v(str, stringBuilder.toString());
      } 
      return;
    } 
    if (PatternMonitor.config.sleepEnabled) {
      userSwitchOn = true;
      PtmConfig.saveRemindFile();
      if (PemCore.pemEnabled) {
        String str = "PEM_PTM";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("AINotify init mUserSwitch = ");
        stringBuilder.append(userSwitchOn);
        VLog.v(str, stringBuilder.toString());
      } 
      return;
    } 
    if (this.notifyCount < 3 && handler != null) {
      if (AiAbilityManager.getInstance().isReady()) {
        if (PemCore.pemEnabled)
          VLog.d("PEM_PTM", "AINotify run MAGIC_ZERO"); 
        this.handler.postDelayed(new MagicTask(magic_notify), 5000L);
      } else {
        AiAbilityManager.getInstance().addCallback(new AiResultCallback(this));
      } 
    } else if (PemCore.pemEnabled) {
      String str = "PEM_PTM";
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("AINotify init mNotifyCnt = ");
      stringBuilder.append(this.notifyCount);
      VLog.v(str, stringBuilder.toString());
    } 
  }

  /**
   * True when the stored target is at least maxDelayTime old; it then recomputes the target and
   * arms a one-shot 157 alarm or the daily 158 alarm, as setNotifyAlarm does but without the due
   * check. With a five-hour maxDelayTime, a 22:30 target checked at 23:00 passes, while the same
   * target checked at 03:30 the next day fails.
   */
  private boolean checkTimeFail(long curTime) {
    boolean bool;
    if (curTime - this.nextNotifyTime >= PatternMonitor.config.maxDelayTime) {
      String str;
      if (getNextNotifyTime(curTime) > 0L) {
        AlarmFacade.cancelAlarm(0, 158, this);
        AlarmFacade.setAbsoluteAlarm(1, this.nextNotifyTime, 157, this);
        if (PemCore.pemEnabled) {
          str = "PEM_PTM";
          StringBuilder stringBuilder = new StringBuilder();
          stringBuilder.append("AINotify checkTimeFail mNextNotifyTime = ");
          stringBuilder.append(PemUtils2.dateFormat.format(new Date(this.nextNotifyTime)));
          VLog.v(str, stringBuilder.toString());
        } 
      } else {
        AlarmFacade.setDailyAlarm(true, 158, this, 0);
        if (PemCore.pemEnabled) {
          str = "PEM_PTM";
          StringBuilder stringBuilder = new StringBuilder();
          stringBuilder.append("AINotify checkTimeFail setDayHourAlarm ");
          stringBuilder.append(0);
          VLog.v(str, stringBuilder.toString());
        } 
      } 
      bool = true;
    } else {
      bool = false;
    } 
    return bool;
  }

  /**
   * True once curTime is at least days full days after baseTime, or, within the final day before
   * that, once the local date has moved past baseTime's date; never true for a zero or negative
   * gap. With days 2 and a base of Monday 22:00, Tuesday 23:00 is 25 h, between 24 h and 48 h, and
   * falls on a later day, so it is true; Tuesday 21:00 is 23 h and false.
   */
  private boolean reachTime(long baseTime, long days, long curTime) {
    long l = curTime - baseTime;
    if (PemCore.pemEnabled) {
      String str = "PEM_PTM";
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("reachTime baseTime = ");
      stringBuilder.append(PemUtils2.dateFormat.format(new Date(baseTime)));
      stringBuilder.append(", curTime = ");
      stringBuilder.append(PemUtils2.dateFormat.format(new Date(curTime)));
      stringBuilder.append(", diffTime = ");
      stringBuilder.append(l);
      stringBuilder.append(", days = ");
      stringBuilder.append(days);
      stringBuilder.append(", mNotifyCnt = ");
      stringBuilder.append(this.notifyCount);
      VLog.v(str, stringBuilder.toString());
    } 
    boolean bool = false;
    if (l <= 0L)
      return false; 
    if (l >= 86400000L * days)
      return true; 
    if (l <= 86400000L * (days - 1L))
      return false; 
    Calendar calendar1 = Calendar.getInstance();
    Calendar calendar2 = Calendar.getInstance();
    calendar1.setTimeInMillis(baseTime);
    calendar2.setTimeInMillis(curTime);
    // Fields 1 and 6 are year and day of year; a later year alone is enough, which covers a base
    // on 31 December.
    if (calendar2.get(1) > calendar1.get(1)) {
      bool = true;
    } else if (calendar2.get(6) > calendar1.get(6)) {
      bool = true;
    } 
    return bool;
  }

  /**
   * Returns true and posts code 159 if either argument is "ai"; the dialog then shows without any
   * guard and without changing the count or the saved time.
   */
  public boolean doTestNote(String thridArg, String secondArg) {
    if (!"ai".equals(thridArg) && !"ai".equals(secondArg))
      return false; 
    if (PemCore.pemEnabled)
      VLog.v("PEM_PTM", "doTestNote ai"); 
    if (this.handler != null)
      this.handler.post(new MagicTask(159)); 
    return true;
  }

  /**
   * Runs on the handler's thread and maps each code to one action; unknown codes do nothing.
   */
  final class MagicTask implements Runnable {
    private final int magic;

    public MagicTask(int magic) {
      this.magic = magic;
    }

    @Override
    public void run() {
      switch (this.magic) {
        default:
          return;
        case 159:
          SleepModeManager.showSleepModeDialog();
          return;
        case 158:
          AiNotifyScheduler.this.setNotifyAlarm();
          return;
        case 157:
          break;
      } 
      AiNotifyScheduler.this.toNotify();
    }
  }
}
