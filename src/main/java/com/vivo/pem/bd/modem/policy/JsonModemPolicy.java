/*
 * Turns JSON modem reports into per-record signal statistics and power estimates. dispatch posts a
 * type-0 request carrying a ModemSupport.Record to a handler that start builds on the ModemSupport
 * looper, so start must run before dispatch. The handler fetches the JSON text, and parseJsonInfo
 * copies counters and per-band signal times into the record's stats. accumulateLteTime and
 * accumulateNrPower then derive ltePower and nrPower, which are added to the BatteryUsageCollector
 * counters. The last record and reply are kept in shared fields that only handleMessage writes.
 */
package com.vivo.pem.bd.modem.policy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vivo.pem.battery.BatteryUsageCollector;
import com.vivo.pem.battery.ModemSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vivo.util.VLog;

public class JsonModemPolicy extends BasePolicy {
    /**
     * Null until start runs, and dispatch needs it to be set.
     */
    private JsonModemHandler handler;
    /**
     * Record from the latest type-0 message; a what==1 message reuses it without a new fetch.
     */
    ModemSupport.Record modemData;
    String result;

    public JsonModemPolicy(String name) {
        super(name);
    }

    @Override
    public boolean start(int cmd, Object param) {
        // Each call replaces the handler, and messages already queued on the old one are still
        // delivered to the old one.
        handler = new JsonModemHandler(ModemSupport.getLooper());
        return true;
    }

    @Override
    public boolean dispatch(int type, int deltaTime, Object param) { 
        // type 0: request modem info
        if(type == 0){
            // Other types are ignored but still return true; the record travels as obj and
            // deltaTime as arg1.
            handler.sendMessage(handler.obtainMessage(0,
                                deltaTime,
                                0,
                                param));
        }
        return true;
    }

    //Handler thread
    public final class JsonModemHandler extends Handler {
        public JsonModemHandler(Looper looper) {
            // The true flag marks its messages asynchronous, as the Android Handler constructor
            // with an async argument allows.
            super(looper, null, true);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // get modem info
                    // The cast requires obj to be a ModemSupport.Record, since dispatch passes
                    // param through unchecked.
                    modemData = (ModemSupport.Record)msg.obj;
                    // Record type 1 asks ModemSupport for source 0, and any other type asks for
                    // source 1.
                    if (modemData.type == 1) {
                        result = ModemSupport.getModemInfo(0);
                    } else {
                        result = ModemSupport.getModemInfo(1);
                    }
                    //Parse Info
                    if (result != null && !"default null".equals(result)) {
                        // A null reply or the placeholder string skips parsing, but the
                        // accumulation below still runs on the record's existing stats.
                        VLog.d("ModemUsage","sendmiscinfo result ="+result+"...");
                        parseJsonInfo(result, modemData);
                    }
                    break;
                case 1: // accumulate only
                    // Accumulates using modemData from the previous type-0 message.
                    break;
                default:
                    // Unknown codes return before accumulation, so nothing is added to the
                    // counters.
                    return;
            }

            // Both steps add to stats.totalTime; ltePower grows on every pass while nrPower is
            // overwritten, and the current values of both are then added to the global counters.
            accumulateLteTime(modemData);
            accumulateNrPower(modemData);
            BatteryUsageCollector.eventCountA+= modemData.stats.ltePower;
            BatteryUsageCollector.eventCountB+= modemData.stats.nrPower;
        }
    }

    /* *
     * The modem returns a json string,
     * we can find all the data we need in it 
     *
     */
    private void parseJsonInfo(String result, ModemSupport.Record data) {
        // Empty input returns with no changes; the handler has already filtered out null and the
        // placeholder.
        if (result == null || "".equals(result))
            return;

        try {
            JSONObject obj = new JSONObject(result);
            // Missing keys default to -1, so an absent No.n time becomes -3 after the scaling by
            // 3.
            int resel_count = obj.optInt("reselectionCount",-1);
            int handoff_count = obj.optInt("handoverCount",-1);
            int cdrx_cfg_time = obj.optInt("cdrxConfigtime",-1);
            int rrc_time = obj.optInt("rrcConntime",-1);
            int time_no0 = obj.optInt("No.0",-1)*3;
            int time_no1 = obj.optInt("No.1",-1)*3;
            int time_no2 = obj.optInt("No.2",-1)*3;
            int time_no3 = obj.optInt("No.3",-1)*3;
            int time_no4 = obj.optInt("No.4",-1)*3;

            data.stats.cellTime0 = time_no0;
            data.stats.cellTime1 = time_no1;
            data.stats.cellTime2 = time_no2;
            data.stats.cellTime3 = time_no3;
            data.stats.cellTime4 = time_no4;
            data.stats.reselCount = resel_count;
            data.stats.handoverCount = handoff_count;

            // rrc and cdrx times are kept only when the record's type equals its current type;
            // otherwise both are zeroed, so the accumulators see no active time.
            if (data.type == data.currentType()) {
                // The cdrx config time is divided by 1000 and capped by rrc: 5000 with rrc 3 gives
                // period 5 >= 3, so cdrxTime = 3/2 = 1; 2000 with rrc 10 gives cdrxTime 2.
                int period_sec = cdrx_cfg_time/1000;
                if (period_sec >= rrc_time) {
                    data.stats.cdrxTime = rrc_time/2;
                } else {
                    data.stats.cdrxTime = period_sec;
                }
                data.stats.rrcTime = rrc_time;
            } else {
                data.stats.rrcTime = 0;
                data.stats.cdrxTime = 0;
            }

            int base_station_num = 0;
            String operator="null";
            int operator_num=-1, operator_band=-1;
            int operator_level=-1, operator_counter=-1;
            int mNSA = 0,mSA = 0;
            // baseStation is read as text and reparsed into a JSONArray; when the key is absent
            // the default "null" skips the loop.
            String array = obj.optString("baseStation","null");
            if (array != "null"){
                JSONArray  array_obj = new JSONArray(array);
                base_station_num=array_obj.length();
                if (base_station_num > 0){
                    for (int i=0;i<base_station_num;i++){
                        operator = array_obj.getJSONObject(i).optString("plmn","null");
                        operator_num = array_obj.getJSONObject(i).optInt("rat",-1);
                        int isnastatus = array_obj.getJSONObject(i).optInt("isNsa",-1);
                        operator_band = array_obj.getJSONObject(i).optInt("band",-1);
                        operator_level = array_obj.getJSONObject(i).optInt("signalLevel",-1);
                        operator_counter = array_obj.getJSONObject(i).optInt("counter",-1);

                        // Every entry overwrites plmn, so the last entry's value remains.
                        data.cell.plmn=operator;

                        // Rat 14 and 20 feed the LTE counters and 21 feeds the NR counters; all
                        // other codes are only logged.
                        switch(operator_num) {
                        case 14:
                        case 20:
                            data.stats.lteBand=operator_band;
                            // The counter scaled by 3 is added to the bucket for signal level 0-4;
                            // any other level adds nothing.
                            if (operator_level == 0)
                                data.stats.lteLevel0 += operator_counter *3;
                            else if (operator_level == 1)
                                data.stats.lteLevel1 += operator_counter *3;
                            else if (operator_level == 2)
                                data.stats.lteLevel2 += operator_counter *3;
                            else if (operator_level == 3)
                                data.stats.lteLevel3 += operator_counter *3;
                            else if (operator_level == 4)
                                data.stats.lteLevel4 += operator_counter *3;
                            // signalScore accumulates over entries and calls: +1 for a band within
                            // 33-53, +2 otherwise; bands 40 and 3 together give 3, which selects
                            // the averaged rate in accumulateLteTime.
                            if (operator_band >= 33 && operator_band <= 53){
                                data.stats.signalScore +=1;
                            } else {
                                data.stats.signalScore +=2;
                            }
                            break;
                        case 21:
                            data.stats.nrBand=operator_band;
                            // isNsa 1 sets the value 1 and anything else sets 2, so nrFlag ends as
                            // 0, 1, 2 or 3 after the loop.
                            if(isnastatus == 1){
                                 mNSA = 1;
                            } else {
                                 mSA = 2;
                            }
                            if (operator_level == 0) {
                                data.stats.sigLevel0 += operator_counter *3;
                            } else if (operator_level == 1) {
                                data.stats.sigLevel1 += operator_counter *3;
                            } else if (operator_level == 2) {
                                data.stats.sigLevel2 += operator_counter *3;
                            } else if (operator_level == 3) {
                                data.stats.sigLevel3 += operator_counter *3;
                            }  else if (operator_level == 4) {
                                data.stats.sigLevel4 += operator_counter *3;
                            }
                            break;
                        case 3:
                        case 9:
                        case 10:
                        case 11:
                        case 15:
                            VLog.d("ModemUsage","band_analysis: rat is umts");
                            break;
                        case 1:
                        case 2:
                        case 16:
                            VLog.d("ModemUsage","band_analysis: rat is gsm");
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 12:
                        case 13:
                            VLog.d("ModemUsage","band_analysis: rat is cdma");
                            break;
                        default:
                            VLog.d("ModemUsage","band_analysis: rat is unknown!");
                            break;
                        }
                    }
                   // Written only when the array has at least one entry.
                   data.stats.nrFlag=mNSA + mSA;
                   VLog.d("ModemUsage","parseModemInfo signal=" + operator +" "+  operator_num +" "+  operator_band +" "+  operator_level +" "+  operator_counter);
                }
            }
        } catch (JSONException ex) {
            // A malformed reply is logged, and fields assigned before the exception keep their new
            // values.
            VLog.e("ModemUsage","parseJson JSONException:" , ex);
        }
    }

    /**
     * Adds an LTE estimate to ltePower. Level time minus rrcTime is idle time, charged at
     * ltePowerPerMs plus a weak-signal extra; rrcTime minus cdrxTime is connected time, charged at
     * a rate chosen by signalScore.
     */
    private void accumulateLteTime(ModemSupport.Record data) {
        int l0 = data.stats.lteLevel0;
        int l1 = data.stats.lteLevel1;
        int l2 = data.stats.lteLevel2;
        int l3 = data.stats.lteLevel3;
        int l4 = data.stats.lteLevel4;

        // total LTE time over all signal levels
        int totalTime = l0 + l1 + l2 + l3 + l4;
        // totalTime grows even when the checks below return early.
        data.stats.totalTime += totalTime;

        if (totalTime <= 0 ) {
            return;
        }

        int activeTime = data.stats.rrcTime;
        // An rrcTime above the summed level time exits before anything is added.
        if(totalTime < activeTime) {
            VLog.d("ModemUsage","invalid lte rrc time");
            return;
        }

        int idleTime = totalTime - activeTime;
        int base = ModemSupport.config.ltePowerPerMs;
        int ltePower = idleTime * base;

        // Scales each level to its idle share: with a total of 100 and rrcTime 40, idle is 60 and
        // l0=20 becomes 12; integer division truncates.
        l0 = l0 * idleTime / totalTime;
        l1 = l1 * idleTime / totalTime;
        l2 = l2 * idleTime / totalTime;
        l3 = l3 * idleTime / totalTime;

        data.stats.ltePower += ltePower;

        // Reselection cost is reselCount times reselPower in tenths, e.g. 7 * 30 / 10 = 21.
        data.stats.ltePower += data.stats.reselCount * ModemSupport.config.reselPower / 10;
        // Weaker levels carry extra weight: 2, 1.5, 1 and 0.5 times the idle shares of levels 0-3,
        // while level 4 adds none.
        data.stats.ltePower += l0*2+l1*3/2+l2+l3/2;

        int getDcxTime = data.stats.cdrxTime;
        // This exit comes after the idle charge has been added, so only the connected charge is
        // skipped.
        if(activeTime < getDcxTime ){
            VLog.d("ModemUsage","invalid lte rrc active time");
            return;
        }
        activeTime = activeTime - getDcxTime;
        
        // A score of 3 or more uses the mean of the connected and idle rates, 2 the connected rate
        // and 1 the idle rate; 0 or less adds nothing.
        if(data.stats.signalScore >= 3) {
            data.stats.ltePower += (activeTime)*(ModemSupport.config.lteConnectedPower + ModemSupport.config.lteIdlePower)/2;
        } else if(data.stats.signalScore == 2) {
            data.stats.ltePower += (activeTime)*ModemSupport.config.lteConnectedPower;
        } else if(data.stats.signalScore == 1) {
            data.stats.ltePower += (activeTime)*ModemSupport.config.lteIdlePower;
        }
    }

    /**
     * Sets nrPower from the NR level times, weighting weaker levels higher and removing the share
     * of rrc time spent in cdrx.
     */
    private void accumulateNrPower(ModemSupport.Record data) {
        int l0 = data.stats.sigLevel0;
        int l1 = data.stats.sigLevel1;
        int l2 = data.stats.sigLevel2;
        int l3 = data.stats.sigLevel3;
        int l4 = data.stats.sigLevel4;

        int totalTime = l0 + l1 + l2 + l3 + l4;

        data.stats.totalTime += totalTime;
        int idleTime = data.stats.cdrxTime;
        int activeTime = data.stats.rrcTime;
        // This exit and the next leave nrPower at whatever value it held before.
        if (idleTime > activeTime) {
            VLog.d("ModemUsage","nr cdrx time invalid!");
            return;
        }

        // Requiring a positive rrcTime also guards the division below.
        if (totalTime <= 0 || activeTime <= 0 ) {
            VLog.d("ModemUsage","nr rrc time invalid!");
            return;
        }

        // Rescales cdrx time to the level total: rrc 50, cdrx 10 and a total of 100 give 20.
        idleTime = idleTime * totalTime / activeTime;

        int base = ModemSupport.config.nrBasePower;
        // The rate runs from base at level 4, rising by 20 per level, to base+80 at level 0; the
        // long cast makes the sum and the scaling by (total - idle) / total 64-bit, e.g. 80/100 in
        // the example above.
        data.stats.nrPower = (int) ((
                  (long) l4 * base
                + l3 * (base + 20)
                + l2 * (base + 40)
                + l1 * (base + 60)
                + l0 * (base + 80)) * (totalTime - idleTime) / totalTime);
    }
}
