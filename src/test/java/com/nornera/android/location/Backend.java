package com.nornera.android.location;

import com.nornera.android.stubs.BackendStub;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Runs the backend stand-in for a test, with the SDK's endpoints pointed at it, and stops it after.
 * An SDK that an earlier test started is stopped first, so that only this test's requests reach it.
 */
public class Backend extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();

    private BackendStub stub;

    @Override
    protected void before() throws Throwable {
        // Stopped before this test sets nornera.backend. Otherwise an SDK still running from an
        // earlier test would send its requests to this test's stub.
        SdkStarter.stopRunning();
        folder.create();
    }

    @Override
    protected void after() {
        if (stub != null) {
            stub.stop();
        }
        // Cleared so that a later test without this rule does not find this test's URL.
        System.clearProperty("nornera.backend");
        folder.delete();
    }

    /**
     * Starts the stand-in serving the given config.
     */
    public BackendStub serve(String config) throws IOException {
        stub = new BackendStub(0, file(config)).start();
        System.setProperty("nornera.backend", stub.getUrl());
        return stub;
    }

    /**
     * Each call makes a new file in the folder, and after() deletes them all with it.
     */
    public File file(String content) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }
}
