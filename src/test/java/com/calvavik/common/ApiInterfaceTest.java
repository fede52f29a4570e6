/*
 * Exercises the server's rules for accounts, moods, likes, comments, messages and versions through
 * the app's ApiInterface, against a StubServer started fresh for each test. The API service is
 * fetched only after the server has started. Refused calls are checked by their Result code alone:
 * -1 for a refused request and -2 for a missing session. Accepted calls are unwrapped with
 * TestSupport.ok. Signing up or logging in switches the session, so the order of calls in each
 * test decides which user acts.
 */
package com.calvavik.common;

import com.calvavik.TestSupport;
import com.calvavik.component.utils.Helper;
import com.calvavik.modules.message.domain.Message;
import com.calvavik.modules.oldtime.fragment.domain.Mood;
import com.calvavik.modules.oldtime.fragment.domain.MoodPublic;
import com.calvavik.modules.setting.domain.Version;
import com.calvavik.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server's rules, through the app's ApiInterface as RetrofitSingleton builds it (stored host, cookie session). */
@RunWith(RobolectricTestRunner.class)
public class ApiInterfaceTest {

    private StubServer server;
    private ApiInterface api;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        api = RetrofitSingleton.getApiService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Blocks until the call's first Result arrives and returns only its code. Tests use it where a
     * call is expected to be refused, so the result is never unwrapped.
     */
    private static int code(Observable<? extends Result<?>> call) {
        return call.toBlocking().first().code;
    }

    /**
     * The two trailing arguments are always null here. Attribute 1 gives a mood only its owner
     * sees and 2 a public one, as privateMoodsAreSeenByTheirOwnerOnly shows. The returned
     * content_id is the key that later calls use.
     */
    private int publish(int attribute, String text) {
        return TestSupport.ok(api.publishMood(attribute, text, null, null)).content_id;
    }

    /**
     * Like every password passed to the API here, the password is sent as its Helper.md5 hash,
     * with the same trailing 3 used in every login call.
     */
    private void login(String email, String password) {
        TestSupport.ok(api.userLogin(email, Helper.md5(password), 3));
    }

    @Test
    public void passwordsMustMatchAcrossLoginUpdateAndReset() {
        TestSupport.signUp(server, "a@example.com", "secret1");
        // A login with a password other than the signed-up one is refused with -1. The session
        // from signUp is still open for the update calls that follow.
        assertEquals(-1, code(api.userLogin("a@example.com", Helper.md5("secret2"), 3)));
        // Changing the password requires the current password. A wrong old hash is refused before
        // the correct one at the next line succeeds.
        assertEquals(-1, code(api.userPasswordUpdate(Helper.md5("wrong1"), Helper.md5("secret2"))));
        TestSupport.ok(api.userPasswordUpdate(Helper.md5("secret1"), Helper.md5("secret2")));
        // After the change the old password no longer logs in, and the new one does.
        assertEquals(-1, code(api.userLogin("a@example.com", Helper.md5("secret1"), 3)));
        login("a@example.com", "secret2");

        // A reset code that was never issued is refused. A valid code comes only from
        // userPasswordResetCode, and the server's codeFor exposes it to the test.
        assertEquals(-1, code(api.userPasswordReset("000000", Helper.md5("secret3"))));
        TestSupport.ok(api.userPasswordResetCode("a@example.com"));
        TestSupport.ok(api.userPasswordReset(server.codeFor("a@example.com"), Helper.md5("secret3")));
        login("a@example.com", "secret3");
        // Asking for a registration code for an email that already has an account is refused with
        // -1.
        assertEquals(-1, code(api.userRegisterCode("a@example.com")));
    }

    @Test
    public void callsOfTheSignedInUserNeedASession() {
        // No signUp or login has run in this test, so every call that belongs to a user answers -2
        // rather than -1.
        assertEquals(-2, code(api.getContentMoodPrivate(-1, 10)));
        assertEquals(-2, code(api.publishMood(2, "hi", null, null)));
        assertEquals(-2, code(api.getMessage(-1, 10)));
        assertEquals(-2, code(api.userPasswordUpdate(Helper.md5("secret1"), Helper.md5("secret2"))));
    }

    @Test
    public void moodsArePagedNewestFirstByTheLastIdHeld() {
        TestSupport.signUp(server, "a@example.com", "secret1");
        // Publishes twelve public moods, 'mood 0' through 'mood 11'. The newest-first first page
        // of 10 runs from 'mood 11' down to 'mood 2'.
        for (int i = 0; i < 12; i++) publish(2, "mood " + i);
        List<Mood> first = TestSupport.ok(api.getContentMoodPrivate(-1, 10));
        assertEquals(10, first.size());
        assertEquals("mood 11", first.get(0).text);
        // Passing the content_id of the last mood held ('mood 2') returns only older ones: 'mood
        // 1', then 'mood 0'. These all have attribute 2, so the public list pages them the same
        // way.
        List<MoodPublic> rest = TestSupport.ok(api.getContentMoodPublic(first.get(9).content_id, 10));
        assertEquals(2, rest.size());
        assertEquals("mood 0", rest.get(1).text);
    }

    @Test
    public void privateMoodsAreSeenByTheirOwnerOnly() {
        // The author's user id is kept for getUserMoodPublic, which is called after the session
        // has moved to b.
        int a = TestSupport.signUp(server, "a@example.com", "secret1");
        int hidden = publish(1, "private");
        publish(2, "public");
        // The owner's own list holds both the private and the public mood.
        assertEquals(2, TestSupport.ok(api.getContentMoodPrivate(-1, 10)).size());
        // Signing up b replaces a's session, so every call from here on is made as b.
        TestSupport.signUp(server, "b@example.com", "secret1");
        assertEquals("public", TestSupport.ok(api.getContentMoodPublic(-1, 10)).get(0).text);
        assertEquals(1, TestSupport.ok(api.getContentMoodPublic(-1, 10)).size());
        assertEquals(1, TestSupport.ok(api.getUserMoodPublic(a, -1, 10)).size());
        // For anyone but the owner, a private mood cannot be opened or commented on.
        assertEquals(-1, code(api.getContentMoodDetails(hidden)));
        assertEquals(-1, code(api.addContentComment(hidden, "seen")));
    }

    @Test
    public void othersLikeOnceAndTheOwnerIsTold() {
        TestSupport.signUp(server, "a@example.com", "secret1");
        int mood = publish(2, "like me");
        // a's own like still counts toward the total of 2 checked below.
        TestSupport.ok(api.addContentLike(mood));   // one's own like sends no message
        TestSupport.signUp(server, "b@example.com", "secret1");
        assertFalse(TestSupport.ok(api.isContentLike(mood)));
        TestSupport.ok(api.addContentLike(mood));
        // A second like by the same user is refused, and the like state stays true.
        assertEquals(-1, code(api.addContentLike(mood)));
        assertTrue(TestSupport.ok(api.isContentLike(mood)));
        TestSupport.ok(api.addContentComment(mood, "nice"));
        assertEquals(2, TestSupport.ok(api.getContentMoodDetails(mood)).like);
        assertEquals("nice", TestSupport.ok(api.getContentComment(mood, -1, 10)).get(0).text);

        login("a@example.com", "secret1");
        // Back as a, the inbox holds two messages: b's like and b's comment, newest first.
        List<Message> messages = TestSupport.ok(api.getMessage(-1, 10));
        assertEquals(2, messages.size());
        // A message's text field is itself JSON, and its 'text' value carries the sender's name
        // and the comment.
        assertEquals("b 评论了你的心情：nice", Helper.getJsonValue(messages.get(0).text, "text"));
    }

    @Test
    public void onlyTheOwnerDeletesAMood() {
        TestSupport.signUp(server, "a@example.com", "secret1");
        int mood = publish(2, "mine");
        TestSupport.signUp(server, "b@example.com", "secret1");
        // b cannot delete a's mood. Only after a logs in again does the delete go through.
        assertEquals(-1, code(api.deleteContentMood(mood)));
        login("a@example.com", "secret1");
        TestSupport.ok(api.deleteContentMood(mood));
        // Once deleted, the mood's details are refused like a missing mood.
        assertEquals(-1, code(api.getContentMoodDetails(mood)));
    }

    @Test
    public void testVersionsAreOfferedOnlyToTasters() throws Exception {
        // A client at version 1 that is not a taster is offered version 2. With the flag set it is
        // offered 3, and at version 3 nothing newer is offered.
        Version release = TestSupport.ok(api.getVersionInfo(1, false));
        assertTrue(release.isNewVersion);
        assertEquals(2, release.version.version_code);
        assertEquals(3, TestSupport.ok(api.getVersionInfo(1, true)).version.version_code);
        assertFalse(TestSupport.ok(api.getVersionInfo(3, true)).isNewVersion);
        // The release url must serve a non-empty download, not just appear in the response.
        try (InputStream apk = new URL(release.version.url).openStream()) {
            assertTrue(apk.readAllBytes().length > 0);
        }
    }
}
