/*
 * Calls UserProfileApi over real HTTP against a local StubServer whose address reaches HttpManager
 * through a system property set in setUp and cleared in tearDown. Each call passes a callback that
 * stores its result in an AtomicReference. await then spins the Robolectric main looper until that
 * reference is filled or the deadline passes, so callbacks posted to the main thread get to run.
 * The tests cover login with token validity checks, cancelling a request by its tag, and a
 * non-JSON body reaching the parser's failure result.
 */
package cn.valnetia.electronic.signature.network.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.valnetia.electronic.signature.network.callback.LoginCallback;
import cn.valnetia.electronic.signature.network.callback.LoginStatusCallback;
import cn.valnetia.electronic.signature.network.callback.UserResponseParser;
import cn.valnetia.electronic.signature.network.response.LoginResponse;
import cn.valnetia.electronic.signature.network.response.LoginStatusResponse;
import cn.valnetia.electronic.signature.network.response.UserResponse;
import cn.valnetia.stub.server.StubServer;
import cn.valnetia.zensatra.base.library.http.HttpManager;
import cn.valnetia.zensatra.base.library.network.RequestCanceller;
import okhttp3.Call;

@RunWith(RobolectricTestRunner.class)
public class UserProfileApiServerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.start();
        // The single account the login calls sign into.
        server.accounts().addUser("13800000000", "secret");
        // Must be set before the first API call so requests go to the stub's port.
        System.setProperty(HttpManager.SERVER_SETTING, "http://127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        System.clearProperty(HttpManager.SERVER_SETTING);
        server.stop();
    }

    /** Runs the main looper until result holds something (or 10 s pass). */
    private static <T> T await(AtomicReference<T> result, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    /**
     * Holds either the response or the exception from onError, so a test can tell which callback
     * ran.
     */
    private static class Outcome<T> {
        final T response;
        final Exception error;

        Outcome(T response, Exception error) {
            this.response = response;
            this.error = error;
        }
    }

    /**
     * The JSON body is built by string concatenation, so phone and password must not contain
     * quotes or backslashes.
     */
    private Outcome<LoginResponse> login(String tag, String phone, String password, long wait) throws Exception {
        final AtomicReference<Outcome<LoginResponse>> result = new AtomicReference<>();
        UserProfileApi.getInstance().loginByName(tag,
                "{\"phone\":\"" + phone + "\",\"password\":\"" + password + "\"}", new LoginCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        result.set(new Outcome<LoginResponse>(null, e));
                    }

                    @Override
                    public void onResponse(LoginResponse response, int id) {
                        result.set(new Outcome<>(response, null));
                    }
                });
        return await(result, wait);
    }

    /**
     * True only when the server answers code 0 and marks the token valid. The result is null if
     * nothing arrives within 10 s, and unboxing it in assertTrue or assertFalse then throws
     * NullPointerException.
     */
    private Boolean validity(String token) throws Exception {
        final AtomicReference<Boolean> result = new AtomicReference<>();
        UserProfileApi.getInstance().checkLoginStatus("login_status", token, new LoginStatusCallback() {
            @Override
            public void onResponse(LoginStatusResponse response, int id) {
                result.set(response.getCode() == 0 && response.getData().isValidity());
            }
        });
        return await(result, 10000);
    }

    @Test
    public void loginBySignedRequestGivesTokenThatTheServerHonours() throws Exception {
        Outcome<LoginResponse> outcome = login("login_tag", "13800000000", "secret", 10000);
        assertNotNull(outcome);
        assertNull(outcome.error);
        assertEquals(0, outcome.response.getCode());
        String token = outcome.response.getData().getToken();
        assertNotNull(token);
        assertNotNull(outcome.response.getData().getUserId());

        // A token from a real login must be valid and an invented one must not.
        assertTrue(validity(token));
        assertFalse(validity("not-a-token"));
        // no token: RequestHeaders puts a null Authorization, which must go out as no header
        assertFalse(validity(null));
    }

    @Test
    public void cancelledTagDeliversNoCallback() throws Exception {
        final AtomicReference<Outcome<LoginResponse>> result = new AtomicReference<>();
        UserProfileApi.getInstance().loginByName("login_tag", "{\"phone\":\"13800000000\",\"password\":\"secret\"}",
                new LoginCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        result.set(new Outcome<LoginResponse>(null, e));
                    }

                    @Override
                    public void onResponse(LoginResponse response, int id) {
                        result.set(new Outcome<>(response, null));
                    }
                });
        // issued through HttpUtils, cancelled through another name of the same client
        RequestCanceller.getInstance().cancel("login_tag");
        // Waiting 1.5 s with nothing set shows that neither onResponse nor onError was delivered
        // after the cancel.
        assertNull(await(result, 1500));
    }

    @Test
    public void bodyThatIsNotJsonReachesTheParserErrorPath() throws Exception {
        // Replaces the profile route with an HTML body so the reply cannot be read as JSON.
        server.route("GET", "/api/up/userprofile/common/profile/info",
                request -> StubServer.Reply.bytes("text/html", "<html>busy</html>".getBytes("UTF-8")));
        final AtomicReference<Outcome<UserResponse>> result = new AtomicReference<>();
        UserProfileApi.getInstance().getProfile("get_profile_tag", "any", new UserResponseParser() {
            @Override
            public void onError(Call call, Exception e, int id) {
                result.set(new Outcome<UserResponse>(null, e));
            }

            @Override
            public void onResponse(UserResponse response, int id) {
                result.set(new Outcome<>(response, null));
            }
        });
        Outcome<UserResponse> outcome = await(result, 10000);
        assertNotNull(outcome);
        // The parser reports the failure as a response rather than through onError, so error stays
        // null and the message carries the failure text.
        assertNull(outcome.error);
        assertEquals("data transform failed", outcome.response.getMessage());
    }
}
