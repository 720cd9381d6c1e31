/*
 * Holds three shared policy monitors and the abstract base records that ModuleRegistry's record
 * types extend, each base contributing state objects from those monitors' classes.
 */
package com.vivo.pem;

import com.vivo.pem.battery.BdPolicy;
import com.vivo.pem.core.BaseMonitor;
import com.vivo.pem.core.PemCore;
import com.vivo.pem.ddc.DdcController;
import com.vivo.pem.extrafeature.ExtraFeatureService;

public abstract class PemBase
{
  public static final BaseMonitor primaryPolicy = new DdcController();
  public static final BaseMonitor secondaryPolicy = new BdPolicy();
  public static final BaseMonitor tertiaryPolicy = new ExtraFeatureService();

  public static abstract class Holder
  {
  }

  public static abstract class NamedRecord
  {
    /**
     * Copied from PemCore.deviceLevel when the record is constructed, so a later change to
     * deviceLevel does not reach existing records.
     */
    public int flags = PemCore.deviceLevel;
    public String label;

    public NamedRecord(String label)
    {
      this.label = label;
    }
  }

  public static abstract class PolicyRecord
  {
    /**
     * The same construction-time snapshot rule as NamedRecord.flags applies here.
     */
    public int level = PemCore.deviceLevel;
    public final DdcController.DpiConfig powerState = new DdcController.DpiConfig();
    public final ExtraFeatureService.RecoverTime dozeState = new ExtraFeatureService.RecoverTime();
  }

  public static abstract class PolicyState
  {
    public final DdcController.ViewConfig powerConfig = new DdcController.ViewConfig();
    public final ExtraFeatureService.StateFlag dozeConfig = new ExtraFeatureService.StateFlag();
  }
}
