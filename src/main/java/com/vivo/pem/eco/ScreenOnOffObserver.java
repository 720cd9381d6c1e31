/*
 * Watches a setting for FadeAnimationController. On each change it reads owner.loadBaseData, and
 * if owner.mObserverRegistered is set and the value differs from owner.mCurScreenOnOrOffAnimation,
 * it stores the new value and marks a user change during eco, both in
 * owner.mUserOperationDuringEco and the persisted "user_operation_soooa_during_eco" flag.
 * Exceptions are swallowed and logged only when PemCore.isAndroid9.
 */
package com.vivo.pem.eco;

import android.database.ContentObserver;
import android.os.Handler;

import vivo.util.VLog;

import com.vivo.pem.core.PemCore;

class ScreenOnOffObserver extends ContentObserver {
	final FadeAnimationController owner;

	ScreenOnOffObserver(FadeAnimationController controller, Handler handler) {
		super(handler);
		this.owner = controller;
	}

	@Override
	public void onChange(boolean selfChange) {
		try {
			int switchNum = owner.loadBaseData();
			if (PemCore.isAndroid9)
				VLog.i("PEM_EMM", "onChange, screenOnOrOffAnimation from " + this.owner.mCurScreenOnOrOffAnimation + " to " + switchNum + ", mRegistered = " + owner.mObserverRegistered);
			if (owner.mObserverRegistered && owner.mCurScreenOnOrOffAnimation != switchNum) {
				owner.mCurScreenOnOrOffAnimation = switchNum;
				owner.mUserOperationDuringEco = true;
				owner.putBool("user_operation_soooa_during_eco", true);
			}

			if(PemCore.isAndroid9)
			VLog.i("PEM_EMM", "Cur ScreenOnOrOffObserver Screen num : " + owner.mScreenOnOrOffAnimation);
		} catch (Exception e) {
			if (PemCore.isAndroid9) {
				VLog.i("PEM_EMM", "ScreenOnOrOffObserver error cause:" + e);
			}
		}
	}
}
