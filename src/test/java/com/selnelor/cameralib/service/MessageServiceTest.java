package com.selnelor.cameralib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.selnelor.cameralib.struct.SyncStateMessage;
import com.selnelor.cameralib.utils.SyncMessageManager;
import com.selnelor.dashcam.HostRule;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    @Rule
    public HostRule host = new HostRule();

    @Test
    public void cameraEventReachesARegisteredReceiverParsed() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION"));
        HostRule.cameraFound().registerClient();
        // The event is pushed again on every poll until a broadcast arrives, for up to 30 seconds,
        // so the test does not depend on when the first push is delivered.
        assertTrue(HostRule.waitFor(() -> {
            host.camera.pushEvent("STORAGEMNG_MOUNTED", "", "NORM_REC", "", "SUCCESS");
            return !received.isEmpty();
        }, Duration.ofSeconds(30)));
        // The first string received is parsed into what 0, with the event id and arg2 taken from
        // the pushed fields.
        Message message = SyncMessageManager.parseSyncMessage(received.get(0));
        assertEquals(0, message.what);
        assertEquals("STORAGEMNG_MOUNTED", ((SyncStateMessage) message.obj).eventid);
        assertEquals("NORM_REC", ((SyncStateMessage) message.obj).arg2);
    }
}
