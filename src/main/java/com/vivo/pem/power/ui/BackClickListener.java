/*
 * Click listener that keeps its activity and passes every click to that activity's onBackPressed,
 * so it acts as a back button.
 */
package com.vivo.pem.power.ui;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final ExceptionDetailActivity activity;

    BackClickListener(ExceptionDetailActivity exceptionDetailActivity) {
        this.activity = exceptionDetailActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onBackPressed();
    }
}
