package com.vivo.aisdk.awareness;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.vivo.aiarch.easyipc.EasyIpc;
import com.vivo.aiengine.AiEngineStandIn;
import com.vivo.aiengine.abilityhub.IBridgeServer;
import com.vivo.aiengine.abilityhub.IMixBridgeServer;
import com.vivo.aisdk.AISdkManager;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.awareness.internal.CommApiCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AwarenessFrameTest {

    private static final String SUBSCRIBE = "{\"abilities\":\"[{\\\"abilityId\\\":\\\"0011-1_3_1\\\"}]\"}";

    @Test
    public void subscribeQueryAndUnsubscribeReachTheEngine() {
        PackageInfo engineInfo = new PackageInfo();
        engineInfo.packageName = "com.vivo.aiengine";
        engineInfo.versionCode = 24100;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(engineInfo);
        AiEngineStandIn engine = new AiEngineStandIn();
        EasyIpc.registerService("com.vivo.aiengine", IMixBridgeServer.class, engine);
        EasyIpc.registerService("com.vivo.aiengine", IBridgeServer.class, engine);
        final int[] initCode = {0};
        // The callback has already run when init returns, so initCode holds 200 at the assertion
        // below; if the engine were missing or unregistered, that check would fail first.
        new AISdkManager.Builder().context(RuntimeEnvironment.getApplication())
                .callback((code, msg, type, stat, args) -> initCode[0] = code).init();
        assertEquals(200, initCode[0]);
        AwarenessFrame frame = (AwarenessFrame) AISdkManager.useAwareness();

        final List<ResponseResult> events = new ArrayList<>();
        CommApiCallBack<ResponseResult> callback = new CommApiCallBack<ResponseResult>() {
            @Override
            public void onCallBack(ResponseResult result) {
                events.add(result);
            }
        };
        assertEquals(200, frame.register(SUBSCRIBE, callback).getCode());
        int bizId = "0011-1_3_1".hashCode();
        assertTrue(engine.isSubscribed(bizId));

        String wake = "{\"abilityId\":\"0011-1_3_1\",\"params\":{\"result\":1700000000000,\"confidence\":0.9}}";
        assertTrue(engine.push(bizId, wake));
        // The pushed event reaches the callback only after the main looper runs its queued work,
        // so events is still empty until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertEquals(6006, events.get(0).getType());
        assertEquals(wake, events.get(0).getData());

        String query = "{\"abilityId\":\"0111-1_2_1\",\"params\":{}}";
        ResponseResult answer = frame.syncRequest(query);
        assertEquals(200, answer.getCode());
        assertEquals(6001, answer.getType());
        assertEquals(query, answer.getData());

        assertEquals(200, frame.unRegister(SUBSCRIBE, callback).getCode());
        assertFalse(engine.isSubscribed(bizId));
        // Nobody is subscribed any more: a second unregister is answered locally.
        assertEquals(81000, frame.unRegister(SUBSCRIBE, callback).getCode());
        // An empty query yields null rather than a ResponseResult carrying an error code.
        assertNull(frame.syncRequest(""));
        // The abilities value must itself be a JSON array string; plain text is refused with
        // 81001.
        assertEquals(81001, frame.register("{\"abilities\":\"not json\"}", callback).getCode());
    }
}
