/*
 * Runs RemoteStore calls against a stub HTTP server launched as a separate Java process on a
 * loopback port, with the app's api.endpoint property pointed at it. Each test starts a fresh
 * server and waits for its ready line, then stops it afterwards so the port is free again. Results
 * arrive on another thread through a recording callback that the test polls with waitFor. The
 * tests cover publishing, reading, updating, unpublishing and deleting, a rejected token, lost
 * connections, error bodies and truncated replies.
 */
package com.teldaria.writeas;

import static com.teldaria.writeas.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.teldaria.writeas.models.Post;
import com.teldaria.writeas.remote.RemoteStore;
import com.teldaria.writeas.remote.RestClient;
import com.teldaria.writeas.utils.ResponseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * RemoteStore against the stand-in server stubs/PostApiStub.java, started as its README says.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteStoreTest {
    /**
     * Expected bodies end every line with this separator, as the assertions below check.
     */
    private static final String NEWLINE = System.lineSeparator();
    private static int port;

    private final Application app = RuntimeEnvironment.getApplication();
    private Process stub;

    /** Records what a remote call reports. */
    private static class Result implements OnFinishedCallback<String> {
        /**
         * Set after the payload field. Because it is volatile, the polling test thread also sees
         * the fields written before it.
         */
        volatile boolean done;
        String body;
        int status;
        boolean noConnection;

        @Override
        public void onSuccess(String result) {
            body = result;
            done = true;
        }

        @Override
        public void onFailure(int statusCode) {
            status = statusCode;
            done = true;
        }

        @Override
        public void onNoConnection() {
            noConnection = true;
            done = true;
        }
    }

    @BeforeClass
    public static void pointTheAppAtTheStub() throws IOException {
        // Binding port 0 asks the system for a free port. The socket closes at once so the stub
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // Set once before any test, so every call goes to the local server.
        System.setProperty("api.endpoint", "http://127.0.0.1:" + port);
    }

    @Before
    public void startStub() throws IOException {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Launches the stub source file with the java launcher of the running JDK.
        stub = new ProcessBuilder(java, "stubs/PostApiStub.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        // Blocks until the stub prints its first line, which must start with listening, so
        // requests never race the server's start-up. A null line means the process ended.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(String.valueOf(line), line != null && line.startsWith("listening"));
    }

    @After
    public void stopStub() throws InterruptedException {
        stub.destroy();
        // Waiting for the process to exit frees the port before the next test binds it.
        stub.waitFor();
    }

    private static Result await(Result result) throws InterruptedException {
        waitFor(() -> result.done);
        return result;
    }

    private Post publish(String content) throws InterruptedException {
        Result result = new Result();
        RemoteStore.publish(app, content, "serif", result);
        // The publish body holds the id and the modify token, parsed here into a published post.
        return Posts.postFromResponse(await(result).body);
    }

    private Result get(String id) throws InterruptedException {
        Result result = new Result();
        RemoteStore.get(app, id, result);
        return await(result);
    }

    @Test
    public void publishThenGet() throws InterruptedException {
        Post post = publish("Hello\nworld");

        assertFalse(post.getId().isEmpty());
        assertFalse(post.getModifyToken().isEmpty());
        assertEquals("Hello" + NEWLINE + "world" + NEWLINE, get(post.getId()).body);
        // Neither the post's text nor its token may appear in any log line.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(
                log -> log.msg.contains("world") || log.msg.contains(post.getModifyToken())));
    }

    @Test
    public void updateWithTheToken() throws InterruptedException {
        Post post = publish("Before");
        Result update = new Result();
        RemoteStore.update(app, post.getId(), post.getModifyToken(), "After", update);

        // A successful update answers with an empty body.
        assertEquals("", await(update).body);
        assertEquals("After" + NEWLINE, get(post.getId()).body);
    }

    @Test
    public void unpublishWithTheToken() throws InterruptedException {
        Post post = publish("Soon gone");
        Result unpublish = new Result();
        RemoteStore.unpublish(app, post.getId(), post.getModifyToken(), unpublish);

        assertEquals("", await(unpublish).body);
        // After unpublishing, the same id reads as 404.
        assertEquals(404, get(post.getId()).status);
    }

    @Test
    public void deleteWithTheToken() throws InterruptedException {
        Post post = publish("Delete me");
        Result delete = new Result();
        RemoteStore.delete(app, post.getId(), post.getModifyToken(), delete);

        assertEquals("", await(delete).body);
        assertEquals(404, get(post.getId()).status);
    }

    @Test
    public void wrongTokenFailsAndNoServerMeansNoConnection() throws InterruptedException {
        Post post = publish("Mine");
        Result update = new Result();
        RemoteStore.update(app, post.getId(), "not-the-token", "Yours", update);
        assertEquals(401, await(update).status);
        assertEquals("Mine" + NEWLINE, get(post.getId()).body);

        // With the server gone, a get reports no connection rather than a failure status. The
        // @After stop then runs on a process that has already ended.
        stopStub();
        assertTrue(get(post.getId()).noConnection);
    }

    @Test
    public void anErrorKeepsItsBody() throws InterruptedException {
        String[] body = new String[1];
        RestClient.getInstance(app).getApi().getPost("unknown", new Callback<String>() {
            @Override
            public void success(String result, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                // Reads the body of the failed response, which must hold the server's Not found
                // text.
                body[0] = ResponseUtils.getBody(error);
            }
        });
        waitFor(() -> body[0] != null);
        assertEquals("Not found" + NEWLINE, body[0]);
    }

    @Test
    public void aBodyCutOffMidwayIsNoSuccess() throws Exception {
        stopStub();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    BufferedReader request =
                            new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads lines until the blank line that ends the request headers.
                    while (!request.readLine().isEmpty()) {
                        // skip the request's headers
                    }
                    // Declares a chunk of 0x40, that is 64 bytes, but sends only the 12 of Only
                    // part of before the socket closes, so the body is cut off.
                    client.getOutputStream().write(("HTTP/1.1 200 OK\r\n"
                            + "Transfer-Encoding: chunked\r\n\r\n40\r\nOnly part of")
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();

            // A cut-off body must count as no connection, not as a success carrying partial text.
            assertTrue(get("cut").noConnection);
        }
    }
}
