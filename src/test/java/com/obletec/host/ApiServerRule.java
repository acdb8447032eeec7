package com.obletec.host;

import com.obletec.stubs.ApiServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the API stand-in before a test, then the app (created lazily, see package-info), and
 * stops the stand-in after. The app's AsyncTasks run on an executor of the test's own, so that a
 * task still held up when a test ends does not hold up the next tests' tasks behind it.
 */
public class ApiServerRule extends ExternalResource {

    private ApiServer server;

    @Override
    protected void before() throws Throwable {
        server = new ApiServer(new File("stubs/data"));
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        RuntimeEnvironment.getApplication();
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        if (server != null) server.stop();
        server = null;
    }

    public List<ApiServer.Call> calls(String path) {
        return server.calls(path);
    }

    /** Whether a stat/ report of this type with this id has come in. */
    public boolean reported(String type, String idKey, String id) {
        for (ApiServer.Call call : calls("/api/stat/"))
            if (type.equals(call.params.get("type")) && id.equals(call.params.get(idKey))) return true;
        return false;
    }
}
