/*
 * Turns a text modem report into per-record signal statistics and power estimates. dispatch posts
 * a type-0 request with a ModemSupport.Record to a handler that start builds on the ModemSupport
 * looper, so start must run first. The handler fetches the report, and parseSummary reads the
 * comma-terminated counters. The text after the rat_band_signal marker goes to parseBandSignal,
 * which takes the plmn and passes the remaining bytes to parseBandData in 8-byte records.
 * accumulateLteTime and accumulatePower then derive ltePower and nrPower, which are added to the
 * BatteryUsageCollector counters.
 */
package com.vivo.pem.bd.modem.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.battery.BatteryUsageCollector;
import com.vivo.pem.battery.ModemSupport;
import com.vivo.pem.core.PemCore;

import vivo.util.VLog;

/**
 * Parses the modem info string (summary counters and the
 * "rat_band_signal:" block) and accumulates LTE and NR power.
 */ 
public class ModemInfoPolicy extends BasePolicy {
    private ModemInfoHandler handler;
    /**
     * Set by selectVdminPath, and stays empty when no platform pattern matches.
     */
    private String vdminPath = "";
    ModemSupport.Record modemData;
    String result;

    public ModemInfoPolicy(String name) {
        super(name);
    }

    @Override
    public boolean start(int cmd, Object param) {
        // The handler must exist before dispatch is called.
        handler = new ModemInfoHandler(ModemSupport.getLooper());
        selectVdminPath();
        return true; 
    }

    @Override
    public boolean dispatch(int type, int deltaTime, Object param) { 
        // type 0: request modem info
        if(type == 0) {
            // Other types are ignored but still return true.
            handler.sendMessage(handler.obtainMessage(0,
                                deltaTime,
                                0,
                                param));
        }
        return true;
    }

    public final class ModemInfoHandler extends Handler {

        public ModemInfoHandler(Looper looper) {
            super(looper, null, true);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // get modem info
                    VLog.d("ModemUsage","MSG_GET_MODEM_INFO ");
                    modemData = (ModemSupport.Record)msg.obj;
                    // Type 1 requests source 2 and every other type requests source 1.
                    if (modemData.type == 1) {
                        result = ModemSupport.getModemInfo(2);
                    } else {
                        result = ModemSupport.getModemInfo(1);
                    }
                    /* Parse Info */
                    try {
                        // A null, empty or placeholder reply skips parsing, and accumulation still
                        // runs on the existing stats.
                        if (result != null && !"default null".equals(result)
                                && !"".equals(result)) {
                            VLog.d("ModemUsage","sendmiscinfo result ="+result+"...");
                            parseSummary(result, modemData);
                            // The text after the first marker holds the band data; an exception
                            // from any parser is logged, and the handler still accumulates.
                            String[] signal = result.split("rat_band_signal:");
                            result = signal[1];
                            parseBandSignal(result, modemData);
                        }
                    } catch (Exception e) {
                       VLog.e("ModemUsage","parse ModemInfo Error, Msg = "+e.toString());
                    }
                    break;
                case 1: // accumulate only
                    // Accumulates using modemData from the previous type-0 message.
                    break;
                default:
                    // Unknown codes skip accumulation.
                    return;
            }

            // ltePower grows on every pass while nrPower is replaced, and both current values then
            // go into the global counters.
            accumulateLteTime(modemData);
            accumulatePower(modemData);
            BatteryUsageCollector.eventCountA+= modemData.stats.ltePower;
            BatteryUsageCollector.eventCountB+= modemData.stats.nrPower; 
        }
    }

    /*
     * Caculate the lte rrc cdrx cycle resel hand_off time and write to struct.
     */
    private void parseSummary(String speed, ModemSupport.Record data) {
        // Each key is read from its first match up to the next comma; a missing key or comma
        // leaves the value at 0, and non-numeric text throws NumberFormatException to the
        // handler's catch.
        int begin = 0;
        int end = 0;
        int resel_count = 0;
        int rrc_time = 0;
        int cdrx_time = 0;
        int handoff_count = 0;
        int remain = 0;

        begin = speed.indexOf("resel:");
        if (begin >= 0) {
            // 6 is the length of "resel:", so begin points at the digits; each other key skips its
            // own length.
            begin += 6;
            end = speed.indexOf(",", begin);
            if (end >= 0)
                resel_count = Integer.parseInt(speed.substring(begin,end));
        }

        begin = speed.indexOf("handover:");
        if (begin >= 0) {
            begin += 9;
            end = speed.indexOf(",", begin);
            if (end >= 0)
                handoff_count = Integer.parseInt(speed.substring(begin,end));
        }

        begin = speed.indexOf("rrc:");
        if (begin >= 0) {
            begin += 4;
            end = speed.indexOf(",", begin);
            if (end >= 0)
                rrc_time = Integer.parseInt(speed.substring(begin,end));
        }

        begin = speed.indexOf("cdrx:");
        if (begin >= 0) {
            begin += 5;
            end = speed.indexOf(",", begin);
            if (end >= 0)
                cdrx_time = Integer.parseInt(speed.substring(begin,end));
        }

        begin = speed.indexOf("cycle:");
        if (begin >= 0) {
            begin += 6;
            end = speed.indexOf(",", begin);
            if (end >= 0)
                remain = Integer.parseInt(speed.substring(begin,end));
        }

        // Equal nonzero rrc and cdrx counts lower cdrx by one, so rrc 10 and cdrx 10 give cdrx 9,
        // which keeps cdrx below rrc.
        if (cdrx_time > 0 && rrc_time == cdrx_time) cdrx_time -=1;

        data.stats.reselCount    = resel_count;
        data.stats.handoverCount = handoff_count;
        // Times scaled by 3 are kept only for the current type, so rrc 10 and cdrx 9 become 30 and
        // 27; resel and handover counts are stored in both cases.
        if (data.type == data.currentType()) {
            data.stats.rrcTime  = rrc_time * 3;
            data.stats.cdrxTime = cdrx_time * 3;
            data.stats.cycleTime = remain;
        } else {
            data.stats.rrcTime  = 0;
            data.stats.cdrxTime = 0;
            data.stats.cycleTime = 0;
        }
    }

    /*
     * Each record is 8 bytes: rat, band (2 bytes), time per signal level (5 bytes).
     */
    private void parseBandData(byte[] values, int max, ModemSupport.Record data) {
        // Records start at index 1, so the first byte is skipped, and i + 8 <= max drops a
        // trailing partial record; masking with 0xff reads each byte as 0-255.
        try {
            int nsa = 0;
            int sa = 0;
            for (int i = 1; i + 8 <= max; i += 8) {
                if (PemCore.isAndroid9) {
                    VLog.d("ModemUsage", "i=" + i + ", rat data=" + (values[i] & 0xff));
                }
                int rat  = (values[i] & 0xff);
                // The channel number is high*127 + low, so bytes 1 and 10 give 137; a value of 511
                // skips the record.
                int gscn = (values[i+1] & 0xff) * 127 + ((values[i+2] & 0xff));
                if (gscn == 511) continue; //invalid
                // Rat 9 and 53 feed the LTE counters and 51 and 52 the NR counters; all others are
                // only logged.
                switch (rat) {
                    case 9:
                    case 53:
                        data.stats.lteBand  = gscn;
                        // Bytes 3-7 hold the times for signal levels 0-4, each scaled by 3 and
                        // added to the running totals.
                        data.stats.lteLevel0 += (values[i+3] & 0xff) *3;
                        data.stats.lteLevel1 += (values[i+4] & 0xff) *3;
                        data.stats.lteLevel2 += (values[i+5] & 0xff) *3;
                        data.stats.lteLevel3 += (values[i+6] & 0xff) *3;
                        data.stats.lteLevel4 += (values[i+7] & 0xff) *3;
                        // signalScore gains 1 for a channel within 33-53 and 2 otherwise,
                        // accumulating over records and calls.
                        if (gscn >= 33 && gscn <= 53) {
                            data.stats.signalScore +=1;
                        } else {
                            data.stats.signalScore +=2;
                        }
                        break;
                    case  5:
                    case 11:
                        VLog.d("ModemUsage","band_analysis: rat is umts");
                        break;
                    case 51:
                    case 52:
                        data.stats.nrBand   = gscn;
                        data.stats.sigLevel0 += (values[i+3] & 0xff) *3;
                        data.stats.sigLevel1 += (values[i+4] & 0xff) *3;
                        data.stats.sigLevel2 += (values[i+5] & 0xff) *3;
                        data.stats.sigLevel3 += (values[i+6] & 0xff) *3;
                        data.stats.sigLevel4 += (values[i+7] & 0xff) *3;
                        // Rat 51 sets the value 1 and rat 52 sets 2, so nrFlag becomes 0-3 after
                        // the loop.
                        if (rat == 51) {
                            nsa = 1;
                        } else {
                            sa = 2;
                        }
                        break;
                    case  2:
                        VLog.d("ModemUsage","band_analysis: rat is cdma");
                        break;
                    case  3:
                        VLog.d("ModemUsage","band_analysis: rat is gsm");
                        break;
                    default:
                        VLog.d("ModemUsage","band_analysis: rat is unknown!");
                }
            }

            // update NSA/SA status
            data.stats.nrFlag = nsa + sa;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void parseBandSignal(String signal, ModemSupport.Record data){
        try{
            if (signal != null && !"".equals(signal)) {

                // The plmn lies between the first two colons; without a second colon, plmn is left
                // unchanged.
                int index1 = signal.indexOf(":");
                int index2 = signal.indexOf(":",index1+1);

                if (index2>index1){
                    String plmn = signal.substring(index1+1, index2);
                    data.cell.plmn = plmn;
                }

                // With fewer than two colons index2 is -1, so the whole string is taken as band
                // data.
                String band = signal.substring(index2+1);

                int len_signal = band.length();
                byte[] value_signal = band.getBytes();
                // Zeroing happens before parsing, so such bytes count as a time or rat of 0.
                for(int i = 0;i < len_signal;i++){
                    if(value_signal[i] == 127 ){
                        value_signal[i]= 0; //127 means invalid
                    }
                }
                parseBandData(value_signal, len_signal, data);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets nrPower from the NR level times, at base for level 4 rising by 20 per level to base+80
     * for level 0; e.g. base 100 with 30 at level 0 gives 5400. Unlike in JsonModemPolicy, no cdrx
     * share is removed.
     */
    private void accumulatePower(ModemSupport.Record data){
        int l0 = data.stats.sigLevel0;
        int l1 = data.stats.sigLevel1;
        int l2 = data.stats.sigLevel2;
        int l3 = data.stats.sigLevel3;
        int l4 = data.stats.sigLevel4;
        data.stats.totalTime += l0+l1+l2+l3+l4;

        int base = ModemSupport.config.nrBasePower;
        data.stats.nrPower = l4 * base
                          + l3 * (base + 20)
                          + l2 * (base + 40)
                          + l1 * (base + 60)
                          + l0 * (base + 80);
    }

    /**
     * This is the same LTE estimate as in JsonModemPolicy, except that cdrxTime is not subtracted
     * from rrcTime before the connected charge; e.g. rrcTime 30 with score 2 adds 30 *
     * lteConnectedPower.
     */
    private void accumulateLteTime(ModemSupport.Record data) {
        int l0 = data.stats.lteLevel0;
        int l1 = data.stats.lteLevel1;
        int l2 = data.stats.lteLevel2;
        int l3 = data.stats.lteLevel3;
        int l4 = data.stats.lteLevel4;

        // total LTE time over all signal levels
        int totalTime = l0 + l1 + l2 + l3 + l4;
        data.stats.totalTime += totalTime;
        if (totalTime <= 0 ) {
            VLog.d("ModemUsage","totalTime invalid ,return");
            return;
        }

        int activeTime = data.stats.rrcTime;
        if(totalTime < activeTime) {
            VLog.d("ModemUsage","invalid lte rrc time");
            return;
        }

        int idleTime = totalTime - activeTime;
        int base = ModemSupport.config.ltePowerPerMs;
        int ltePower = idleTime * base;

        l0 = l0 * idleTime / totalTime;
        l1 = l1 * idleTime / totalTime;
        l2 = l2 * idleTime / totalTime;
        l3 = l3 * idleTime / totalTime;

        data.stats.ltePower += ltePower;

        data.stats.ltePower += data.stats.reselCount * ModemSupport.config.reselPower / 10;
        data.stats.ltePower += l0*2+l1*3/2+l2+l3/2;

        if (data.stats.signalScore >= 3) {
            data.stats.ltePower += activeTime * (ModemSupport.config.lteConnectedPower + ModemSupport.config.lteIdlePower)/2;
        } else if (data.stats.signalScore == 2) {
            data.stats.ltePower += (activeTime)*ModemSupport.config.lteConnectedPower;
        } else if (data.stats.signalScore == 1) {
            data.stats.ltePower += activeTime*ModemSupport.config.lteIdlePower;
        }
    }

    /**
     * Picks a stats path by matching the whole PemCore.platform string against name patterns; a
     * null platform or no match leaves vdminPath empty.
     */
    private void selectVdminPath() {
        if (PemCore.platform != null) {
            if(PemCore.platform.matches("SDM670|SDM710|SDM845|SM8150|SM6150|SM6125")){
                vdminPath = "/sys/power/rpmh_stats/master_stats";
            } else if(PemCore.platform.matches("SDM450|QCOM8953")){
                vdminPath = "/d/rpm_master_stats";
            }
            VLog.d("ModemUsage", "mVdminPath = "+ vdminPath);
        }
    }
}
