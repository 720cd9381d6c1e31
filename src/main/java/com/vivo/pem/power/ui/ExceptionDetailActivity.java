/*
 * Builds a detail screen. onCreate inflates the layout, bindViews looks up the views and hooks up
 * a BackClickListener, and refreshUi then sets a fixed icon, title and summary. refreshUi also
 * shows or hides three groups of views by flag and turns part of each tip text into a link.
 * bindViews must run first, because refreshUi dereferences every field it sets. A tap on a link
 * reaches ExceptionLinkSpan, which reads this activity's tip fields to choose its toast.
 */
package com.vivo.pem.power.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.pem.R;
import com.vivo.pem.core.AppKiller;

public class ExceptionDetailActivity extends Activity {
    /**
     * Each flag starts as true, so every group and its extra layout start out visible.
     */
    private boolean group1Visible = true;
    private boolean group2Visible = true;
    private boolean group3Visible = true;
    private LinearLayout group1ExtraLayout;
    private RelativeLayout group1Layout;
    private TextView group1Text;
    private LinearLayout group2ExtraLayout;
    private RelativeLayout group2Layout;
    private TextView group2Text;
    private LinearLayout group3ExtraLayout;
    private RelativeLayout group3Layout;
    private TextView group3Text;
    private ImageView iconView;
    private TextView summaryView;
    /**
     * These are package-private so ExceptionLinkSpan can compare its own view's id with them to
     * pick a message.
     */
    TextView tipText1;
    TextView tipText2;
    TextView tipText3;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131296284);
        bindViews();
        refreshUi();
    }

    private void refreshUi() {
        this.iconView.setImageResource(2131099748);
        this.titleView.setText("电量守护");
        this.summaryView.setText(getString(2131427468, new Object[]{"30%"}));
        // Each flag controls one header layout and one extra layout. When a flag is false, both
        // become GONE and the summary text is not set.
        if (this.group1Visible) {
            this.group2Layout.setVisibility(View.VISIBLE);
            this.group1ExtraLayout.setVisibility(View.VISIBLE);
            this.group2Text.setText(getString(2131427398, new Object[]{"10%"}));
        } else {
            this.group2Layout.setVisibility(View.GONE);
            this.group1ExtraLayout.setVisibility(View.GONE);
        }
        if (this.group2Visible) {
            this.group1Layout.setVisibility(View.VISIBLE);
            this.group2ExtraLayout.setVisibility(View.VISIBLE);
            this.group1Text.setText(getString(2131427398, new Object[]{"10%"}));
        } else {
            this.group1Layout.setVisibility(View.GONE);
            this.group2ExtraLayout.setVisibility(View.GONE);
        }
        if (this.group3Visible) {
            this.group3Layout.setVisibility(View.VISIBLE);
            this.group3ExtraLayout.setVisibility(View.VISIBLE);
            this.group3Text.setText(getString(2131427398, new Object[]{"10%"}));
        } else {
            this.group3Layout.setVisibility(View.GONE);
            this.group3ExtraLayout.setVisibility(View.GONE);
        }
        // Each tip's link text uses the same string resource that ExceptionLinkSpan shows in a
        // toast for that tip, so the tapped words and the message match.
        linkifyText(this.tipText1, getString(2131427465));
        linkifyText(this.tipText2, getString(2131427391));
        linkifyText(this.tipText3, getString(2131427453));
    }

    private void bindViews() {
        // The back listener goes to AppKiller.bindClickListener together with this activity; its
        // click calls onBackPressed.
        AppKiller.bindClickListener(this, new BackClickListener(this));
        this.iconView = findViewById(R.id.powersaving_pem_icon);
        this.titleView = findViewById(R.id.power_pem_title);
        this.summaryView = findViewById(R.id.power_pem_summary);
        this.group1Layout = findViewById(R.id.powersaving_group_function);
        this.group1Text = findViewById(R.id.power_function_summary);
        this.group2Layout = findViewById(R.id.powersaving_group_screen_off);
        this.group2Text = findViewById(R.id.power_screen_off_summary);
        this.group3Layout = findViewById(R.id.powersaving_group_background);
        this.group3Text = findViewById(R.id.power_background_summary);
        this.group1ExtraLayout = findViewById(R.id.power_group_function_layout);
        this.tipText1 = findViewById(R.id.power_item_tip_text_1);
        this.group2ExtraLayout = findViewById(R.id.power_group_screen_off_layout);
        this.tipText2 = findViewById(R.id.power_item_tip_text_2);
        this.group3ExtraLayout = findViewById(R.id.power_group_background_layout);
        this.tipText3 = findViewById(R.id.power_item_tip_text_3);
    }

    // Makes the given part of the view's text clickable.
    private void linkifyText(TextView textView, String str) {
        // The text is whatever the view already holds, trimmed, so leading and trailing whitespace
        // are gone from what is shown afterward.
        String trim = textView.getText().toString().trim();
        // Nothing changes when either the current text or the link text is empty: the view keeps
        // its text and gets no movement method.
        if (!(TextUtils.isEmpty(trim) || TextUtils.isEmpty(str))) {
            int indexOf = trim.indexOf(str);
            // LinkMovementMethod is needed for the span's onClick to receive taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(trim);
            // If str does not occur in the text, indexOf returns -1 and setSpan throws. For
            // example, text "abc" and str "x" give the range -1..0. The catch lets the plain text
            // still be set below, just without a link.
            try {
                spannableStringBuilder.setSpan(new ExceptionLinkSpan(this, textView), indexOf, str.length() + indexOf, 0);
            } catch (IndexOutOfBoundsException unused) {
            }
            // A highlight color of 0 stops a pressed link from drawing a colored background.
            textView.setHighlightColor(0);
            // The SPANNABLE buffer type keeps the span attached to the displayed text.
            textView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        }
    }
}
