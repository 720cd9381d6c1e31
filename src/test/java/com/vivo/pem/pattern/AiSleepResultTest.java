/*
 * Feeds ResponseResult objects built from JSON strings into AiSleepTimeManager. It checks which
 * sleep and wake predictions are accepted and what lands in config.defaultNetTimeWindow. Rejected
 * results put the netTimeWindow times set in schedule() back into that window. A second test
 * covers parseAbilityId and onAbilityResult.
 */
package com.vivo.pem.pattern;

import android.app.Application;

import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.pem.core.alarm.TimeWindowUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AiSleepResultTest {
    private final TimeWindowUtils.WeekSchedule predicted = PatternMonitor.config.defaultNetTimeWindow;

    @Before
    public void schedule() {
        // These are the same weight and thresholds as the ai_config "0.6,21,9" in AiSleepTimeTest.
        // The 23:00 to 07:00 netTimeWindow is what rejected results fall back to.
        PatternMonitor.config.aiWeight = 0.6;
        PatternMonitor.config.aiThresholdA = 21;
        PatternMonitor.config.aiThresholdB = 9;
        PatternMonitor.config.netTimeWindow.startHour = 23;
        PatternMonitor.config.netTimeWindow.startMinute = 0;
        PatternMonitor.config.netTimeWindow.endHour = 7;
        PatternMonitor.config.netTimeWindow.endMinute = 0;
    }

    @Test
    public void predictionsOutsideTheirRulesFallBackToTheSchedule() {
        // A sleep time of 3:10 with confidence 0.6 is accepted and copied into the window.
        assertTrue(AiSleepTimeManager.handleSleepResult(result(200, AiSleepTimeTest.result("0011-1_3_2", at(3, 10), 0.6))));
        assertEquals("3:10", predicted.startHour + ":" + predicted.startMinute);
        // Noon is refused even at 0.9, and the start goes back to 23:00.
        assertFalse(AiSleepTimeManager.handleSleepResult(result(200, AiSleepTimeTest.result("0011-1_3_2", at(12, 0), 0.9))));
        assertEquals("23:0", predicted.startHour + ":" + predicted.startMinute);
        // At 22:30, confidence 1.0 is accepted and 0.5 refused, so a refusal after an accepted
        // result still puts 23 back.
        assertTrue(AiSleepTimeManager.handleSleepResult(result(200, AiSleepTimeTest.result("0011-1_3_2", at(22, 30), 1.0))));
        assertFalse(AiSleepTimeManager.handleSleepResult(result(200, AiSleepTimeTest.result("0011-1_3_2", at(22, 30), 0.5))));
        assertEquals(23, predicted.startHour);
        // A result carrying no time or confidence is refused.
        assertFalse(AiSleepTimeManager.handleSleepResult(result(200, "{\"abilityId\":\"0011-1_3_2\",\"params\":{\"result\":1}}")));

        assertTrue(AiSleepTimeManager.handleWakeResult(result(200, AiSleepTimeTest.result("0011-1_3_1", at(8, 50), 0.9))));
        assertEquals("8:50", predicted.endHour + ":" + predicted.endMinute);
        // A wake time of 8:50 is accepted and 9:00 refused, with the end going back to 7:00. A
        // code of 500 is refused whatever the data.
        assertFalse(AiSleepTimeManager.handleWakeResult(result(200, AiSleepTimeTest.result("0011-1_3_1", at(9, 0), 0.9))));
        assertEquals("7:0", predicted.endHour + ":" + predicted.endMinute);
        assertFalse(AiSleepTimeManager.handleWakeResult(result(500, AiSleepTimeTest.result("0011-1_3_1", at(6, 0), 0.9))));
    }

    @Test
    public void abilityIdsAndPairsOfResults() {
        assertEquals("0011-1_3_1", AiSleepTimeManager.parseAbilityId(result(200, "{\"abilityId\":\"0011-1_3_1\"}")));
        assertNull(AiSleepTimeManager.parseAbilityId(result(200, "{\"params\":{}}")));
        assertNull(AiSleepTimeManager.parseAbilityId(result(200, "not json")));
        // Only code 200 yields an id; a missing field or data that is not JSON also gives null.
        assertNull(AiSleepTimeManager.parseAbilityId(result(81000, "{\"abilityId\":\"0011-1_3_1\"}")));

        predicted.startHour = 1;
        predicted.endHour = 5;
        // A success for one id leaves the window alone; a failure for the other resets both start
        // and end to the schedule.
        AiSleepTimeManager.onAbilityResult("0011-1_3_1", true);
        assertEquals(1, predicted.startHour);
        AiSleepTimeManager.onAbilityResult("0011-1_3_2", false);
        assertEquals("23-7", predicted.startHour + "-" + predicted.endHour);
    }

    private static ResponseResult result(int code, String data) {
        ResponseResult r = new ResponseResult();
        r.setCode(code);
        r.setData(data);
        return r;
    }

    /**
     * Uses today's date in the default time zone with the hour and minute replaced; seconds and
     * milliseconds stay as they are now.
     */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }
}
