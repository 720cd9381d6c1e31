/*
 * Creates one shared instance of each policy monitor at class load and groups their per-app,
 * per-process and runtime state objects into composite record types. onInit wires three of those
 * monitors into static hooks on PemStateManager. If a monitor does not implement the expected hook
 * type, the cast fails there with ClassCastException. Each record subclass adds its monitors'
 * state on top of the fields inherited from PemBase's base records.
 */
package com.vivo.pem;

import com.vivo.pem.alarm.AlarmAlign;
import com.vivo.pem.aware.ResourceAdjuster;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.ConfigParser;
import com.vivo.pem.core.ListCallback;
import com.vivo.pem.core.PemListProvider;
import com.vivo.pem.core.State;
import com.vivo.pem.core.StateListener;
import com.vivo.pem.core.netpolicy.PemStateManager;
import com.vivo.pem.cpu.ProcessController;
import com.vivo.pem.eco.EcoModeMonitor;
import com.vivo.pem.monitor.PowerMonitor;
import com.vivo.pem.pattern.PatternMonitor;
import com.vivo.pem.recover.CheckAndRecover;
import com.vivo.pem.scene.SceneMonitor2;

public class ModuleRegistry extends PemBase
{
  /**
   * These are static and final, so each monitor is built once when ModuleRegistry initialises.
   * That happens after PemBase's own monitors, because a superclass is initialised first.
   */
  public static final ConfigParser alarmAlignRule = new AlarmAlign();
  public static final ConfigParser sceneRule = new SceneMonitor2();
  public static final ConfigParser dispatchRule = new PowerMonitor();
  public static final ConfigParser usageRule = new ResourceAdjuster();
  public static final ConfigParser idleRule = new ProcessController();
  public static final ConfigParser commonRule = new EcoModeMonitor();
  public static final ConfigParser patternRule = new PatternMonitor();
  public static final BaseMonitor appRule = new CheckAndRecover();

  public void onInit()
  {
    // The monitors built above serve the hooks PemStateManager holds for PemUtils2.
    PemStateManager.stateListener = (StateListener) patternRule;
    PemStateManager.listCallback = (ListCallback) idleRule;
    PemStateManager.nameProvider = (PemListProvider) dispatchRule;
  }

  /**
   * Per-app record: levelRule is the only part built from the incoming state. The other counters
   * start fresh for each record, alongside the powerConfig and dozeConfig inherited from
   * PolicyState.
   */
  public static class DozeRecord extends PemBase.PolicyState
  {
    public final PowerMonitor.AppState levelRule;
    public final SceneMonitor2.StateFlags sceneCounter = new SceneMonitor2.StateFlags();
    public final ResourceAdjuster.PolicyFlags groupCounter = new ResourceAdjuster.PolicyFlags();
    public final ProcessController.PidUidPair frequencyCounter = new ProcessController.PidUidPair();
    public final PatternMonitor.UsageRecord patternCounter = new PatternMonitor.UsageRecord();

    public DozeRecord(State.AppState state)
    {
      this.levelRule = new PowerMonitor.AppState(state);
    }
  }

  /**
   * The name is stored as the inherited label, and flags starts at whatever PemCore.deviceLevel
   * holds at construction.
   */
  public static class ProcessRecord extends PemBase.NamedRecord
  {
    public final ResourceAdjuster.PriorityPolicy groupStats = new ResourceAdjuster.PriorityPolicy();
    public final PowerMonitor.KillPolicy gatherStats = new PowerMonitor.KillPolicy();
    public final SceneMonitor2.IndexHolder sceneStats = new SceneMonitor2.IndexHolder();

    public ProcessRecord(String name)
    {
      super(name);
    }
  }

  /**
   * Adds five monitors' per-process state to the inherited level snapshot and the power and doze
   * state.
   */
  public static class ProcessRecordState extends PemBase.PolicyRecord
  {
    public final ResourceAdjuster.PidPolicy groupState = new ResourceAdjuster.PidPolicy();
    public final AlarmAlign.ActionLists alarmState = new AlarmAlign.ActionLists();
    public final ProcessController.CpuLimitConfig frequencyState = new ProcessController.CpuLimitConfig();
    public final SceneMonitor2.SceneConfig2 sceneState = new SceneMonitor2.SceneConfig2();
    public final PatternMonitor.StateFlag patternState = new PatternMonitor.StateFlag();
  }

  public static class RuntimeState extends PemBase.Holder
  {
    public final ResourceAdjuster.FixedPriority statsHolder = new ResourceAdjuster.FixedPriority();
  }
}
