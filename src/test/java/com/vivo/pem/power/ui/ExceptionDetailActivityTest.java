/*
 * Tests the path from the drain notification to ExceptionDetailActivity. doWhich on the "ptn"
 * monitor posts the notification with the "frozen" and "feedback" texts. Sending its content
 * intent must start the activity and log two Tracker events. The activity, built from that same
 * intent, must show its icon, title, percentage summaries, visible groups and three tip link spans
 * that each toast their phrase. Back must finish it.
 */
package com.vivo.pem.power.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.pem.PemHost;
import com.vivo.pem.R;
import com.vivo.pem.core.engine.MonitorRegistry;
import com.vivo.pem.pattern.ui.PemNotificationManager;
import com.vivo.vcode.Tracker;
import com.vivo.vcode.bean.SingleEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExceptionDetailActivityTest {

    @Test
    public void drainNotificationOpensTheExceptionScreen() throws Exception {
        Application app = PemHost.startApp();
        // Set to 1 before the notification is raised; the Tracker event check below runs with this
        // value in place.
        Settings.System.putInt(app.getContentResolver(), "user_experience_improve_plan", 1);
        MonitorRegistry.monitors.get("ptn").doWhich(2, "frozen", "feedback");
        Notification n = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(PemNotificationManager.notificationId);
        assertEquals(app.getString(R.string.pem_power_notify_title, 10), n.extras.getString(Notification.EXTRA_TITLE));
        // The body is the frozen text and the feedback text joined by a newline, in the same order
        // as the doWhich arguments.
        assertEquals(app.getString(R.string.pem_power_notify_frozen) + "\n" + app.getString(R.string.pem_power_notify_feedback),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        n.contentIntent.send();
        // Sending a PendingIntent only queues work, so PemHost.idle must run before the started
        // activity can be read.
        PemHost.idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ExceptionDetailActivity.class.getName(), opened.getComponent().getClassName());
        // Events are flattened to "module|event" strings so the failure message prints all of
        // them.
        List<String> events = new ArrayList<>();
        for (SingleEvent event : Tracker.getEvents()) {
            events.add(event.getModuleId() + "|" + event.getEventId());
        }
        assertTrue(events.toString(), events.contains("A31|10009") && events.contains("A31|10010"));

        // Built from the intent the notification opened, so the activity sees the same extras;
        // setup takes it to the resumed state.
        ExceptionDetailActivity activity = Robolectric.buildActivity(ExceptionDetailActivity.class, opened).setup().get();
        assertNotNull(((ImageView) activity.findViewById(R.id.powersaving_pem_icon)).getDrawable());
        // Compared with a literal rather than a resource lookup, so a change to the string
        // resource or the test locale breaks this line.
        assertEquals("电量守护", text(activity, R.id.power_pem_title));
        assertEquals(activity.getString(0x7f0b008c, "30%"), text(activity, R.id.power_pem_summary));
        // All three group summaries use the same format resource with "10%".
        for (int id : new int[]{R.id.power_function_summary, R.id.power_screen_off_summary, R.id.power_background_summary}) {
            assertEquals(activity.getString(0x7f0b0046, "10%"), text(activity, id));
        }
        for (int id : new int[]{R.id.powersaving_group_function, R.id.powersaving_group_screen_off, R.id.powersaving_group_background,
                R.id.power_group_function_layout, R.id.power_group_screen_off_layout, R.id.power_group_background_layout}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        int[] tips = {R.id.power_item_tip_text_1, R.id.power_item_tip_text_2, R.id.power_item_tip_text_3};
        // Paired by index with tips: each tip must hold one ExceptionLinkSpan covering exactly
        // this phrase, and clicking it must toast the same phrase.
        int[] phrases = {0x7f0b0089, 0x7f0b003f, 0x7f0b007d};
        for (int i = 0; i < 3; i++) {
            TextView tip = activity.findViewById(tips[i]);
            ExceptionLinkSpan[] spans = ((Spanned) tip.getText()).getSpans(0, tip.getText().length(), ExceptionLinkSpan.class);
            assertEquals(1, spans.length);
            // The span's text is cut out by its start and end to compare the linked phrase, not
            // the whole tip.
            assertEquals(activity.getString(phrases[i]), ((Spanned) tip.getText()).subSequence(
                    ((Spanned) tip.getText()).getSpanStart(spans[0]), ((Spanned) tip.getText()).getSpanEnd(spans[0])).toString());
            spans[0].onClick(tip);
            assertEquals(activity.getString(phrases[i]), ShadowToast.getTextOfLatestToast());
        }
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Throws ClassCastException if the view is not a TextView and NullPointerException if the id
     * is not found.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
