package com.dalvarix.android;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.CloudStandIn;
import stubs.Start;

/** Tests against the cloud stand-in: each test gets its own, with the app pointed at it, closed after the test. */
public abstract class CloudTest {

    protected CloudStandIn cloud;
    protected Application app;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start();
        app = RuntimeEnvironment.getApplication();
        Start.pointAt(app, cloud.port());
    }

    @After
    public void stopCloud() {
        cloud.close();
    }

    /** The recorded streams asked for so far, as the start time they asked for. */
    protected List<Long> recordedStreams() {
        List<Long> starts = new ArrayList<>();
        for (CloudStandIn.Request request : cloud.requests()) {
            if (request.path.startsWith("stream/") && request.params.containsKey("start_time")) {
                starts.add(Long.parseLong(request.params.get("start_time")));
            }
        }
        return starts;
    }
}
