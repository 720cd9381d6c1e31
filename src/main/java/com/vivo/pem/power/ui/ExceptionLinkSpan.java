/*
 * Clickable span laid over a tip's link text. A tap compares the span's view id with the
 * activity's three tip views and shows the matching message as a toast. Drawing uses a fixed color
 * and no underline.
 */
package com.vivo.pem.power.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

class ExceptionLinkSpan extends ClickableSpan {
    final ExceptionDetailActivity activity;
    final TextView view;

    ExceptionLinkSpan(ExceptionDetailActivity exceptionDetailActivity, TextView textView) {
        this.activity = exceptionDetailActivity;
        this.view = textView;
    }

    @Override
    public void onClick(View view) {
        // A view that matches none of the three ids shows no toast.
        if (this.view.getId() == this.activity.tipText1.getId()) {
            Toast.makeText(this.activity, this.activity.getString(2131427465), 0).show();
        } else if (this.view.getId() == this.activity.tipText2.getId()) {
            Toast.makeText(this.activity, this.activity.getString(2131427391), 0).show();
        } else if (this.view.getId() == this.activity.tipText3.getId()) {
            Toast.makeText(this.activity, this.activity.getString(2131427453), 0).show();
        }
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        // The default link style is applied first; the color and underline are then overridden.
        super.updateDrawState(textPaint);
        textPaint.setColor(-11035400);
        textPaint.setUnderlineText(false);
    }
}
