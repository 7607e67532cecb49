/*
 * Robolectric tests that drive the log-in, registration and password-reset screens the way a user
 * would: they type into fields, click buttons, and then check the latest toast text and which
 * activity each screen starts next. Each test calls Host.prepare() first. Accounts are usually
 * created beforehand through the application's shared user instance, so only the screen under test
 * is exercised. The two follow methods build the next screen from the intent the current one
 * started, after asserting that the current one is finishing. This chains screens the way the
 * platform does.
 */
package com.garvavio.rockycapture;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.garvavio.rockygs.PhotoMetricUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, reset the password, from the launcher as a new user. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * setup() takes the activity through create, start and resume. It is built without an intent,
     * so the screen gets no extras.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The screen the activity went to, opened as Android opens it. */
    private static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue. A screen that started
        // nothing yields null here, and the overload then fails on next.getComponent().
        return follow(from, shadowOf(from).getNextStartedActivity());
    }

    private static Activity follow(Activity from, Intent next) throws Exception {
        // The previous screen must have finished itself when it moved on. A screen left open
        // behind the new one fails the test here.
        assertTrue(from.isFinishing());
        // The class is resolved from the intent's component name, and the same intent is handed to
        // the builder, so the new screen sees any extras the old one put there.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Setting the text stands in for typing; no key events are sent, so only the field's final
     * content matters.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static Intent logIn(UserLogin login, String user, String password) {
        type(login, R.id.login_username, user);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.user_login_button).performClick();
        // This is the intent UserLogin started for the click, or null when it started none. The
        // wrong-password and unknown-user cases rely on that null.
        return shadowOf(login).getNextStartedActivity();
    }

    /**
     * Fills five of the register form's fields. The company field is not touched here, so
     * registeredAccountLogsIn types it separately before calling this.
     */
    private static void register(UserRegister r, String user, String password, String again, String email,
                                 String mobile) {
        type(r, R.id.register_username, user);
        type(r, R.id.register_passwd, password);
        type(r, R.id.reregister_passwd, again);
        type(r, R.id.register_email, email);
        type(r, R.id.register_mobile, mobile);
        r.findViewById(R.id.register_submit).performClick();
    }

    private static void reset(UserReset r, String user, String password, String email) {
        type(r, R.id.reset_username, user);
        type(r, R.id.reset_password, password);
        // The confirmation field always gets the same password, so these reset calls never
        // exercise a confirmation mismatch.
        type(r, R.id.reset_password_confirm, password);
        type(r, R.id.reset_email, email);
        r.findViewById(R.id.reset_confirm).performClick();
    }

    @Test
    public void logInOpensTheMainScreenAndAWrongPasswordIsTold() throws Exception {
        Host.prepare();
        UserLogin login = open(UserLogin.class);
        // The account is created directly on the shared user instance after the screen opens, so
        // the log-in screen must look the user up at click time.
        CaptureApplication.getUserInstance().register("walter", "granite", "walter@example.com", "13900000001", "Survey");
        // A wrong password starts no activity (null intent) and is reported by a toast.
        assertNull(logIn(login, "walter", "basalt"));
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // The second attempt on the same screen succeeds. follow then asserts that UserLogin
        // finished and that the started screen is CaptureActivity.
        assertTrue(follow(login, logIn(login, "walter", "granite")) instanceof CaptureActivity);
        assertTrue(CaptureApplication.getUserInstance().checked());
    }

    @Test
    public void registeredAccountLogsIn() throws Exception {
        Host.prepare();
        UserLogin login = open(UserLogin.class);
        // The register button must finish UserLogin and start UserRegister; otherwise the cast
        // after follow fails.
        login.findViewById(R.id.user_register_button).performClick();
        UserRegister register = (UserRegister) follow(login);
        type(register, R.id.register_company, "Geo Lab");
        register(register, "marta", "quartz1", "quartz1", "marta@example.com", "13900000002");
        assertEquals("Registered", ShadowToast.getTextOfLatestToast());
        // After a successful registration the register screen finishes and returns to UserLogin.
        login = (UserLogin) follow(register);
        assertTrue(follow(login, logIn(login, "marta", "quartz1")) instanceof CaptureActivity);
        PhotoMetricUser user = CaptureApplication.getUserInstance();
        // The user's email, mobile and company are read only after getUserInfo() is called on the
        // logged-in user.
        user.getUserInfo();
        assertEquals("marta@example.com 13900000002 Geo Lab", user.email + " " + user.mobile + " " + user.company);
    }

    @Test
    public void resetPasswordByNameAndEmailThenLogIn() throws Exception {
        Host.prepare();
        UserLogin login = open(UserLogin.class);
        CaptureApplication.getUserInstance().register("olga", "first1", "olga@example.com", "13900000003", "Survey");
        login.findViewById(R.id.textForgot).performClick();
        UserReset reset = (UserReset) follow(login);
        reset(reset, "olga", "second2", "olga@example.com");
        assertEquals("Reset done", ShadowToast.getTextOfLatestToast());
        login = (UserLogin) follow(reset);
        // After the reset, the old password is refused (no screen starts) and the new one is
        // accepted.
        assertNull(logIn(login, "olga", "first1"));
        assertTrue(follow(login, logIn(login, "olga", "second2")) instanceof CaptureActivity);
    }

    /** What each sign-in screen tells a user it refuses. */
    @Test
    public void signInScreensTellWhatTheyRefuse() throws Exception {
        Host.prepare();
        // This is the only test that calls initDevice() before registering.
        CaptureApplication.getUserInstance().initDevice();
        CaptureApplication.getUserInstance().register("ines", "marble", "ines@example.com", "13900000004", "Survey");
        UserLogin login = open(UserLogin.class);
        logIn(login, "nobody", "marble");
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());

        UserRegister register = open(UserRegister.class);
        // Mismatched passwords are reported even though "ines" already exists. The test therefore
        // requires the confirmation check to come before the name lookup.
        register(register, "ines", "marble", "marbles", "ines@example.com", "13900000004");
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        register(register, "ines", "marble", "marble", "ines@example.com", "13900000004");
        assertEquals("This user name is already taken", ShadowToast.getTextOfLatestToast());

        UserReset reset = open(UserReset.class);
        // A known user with the wrong email gets "Reset failed", while an unknown user name gets
        // "No such user". The second call checks that the two refusals are told apart.
        reset(reset, "ines", "granite", "other@example.com");
        assertEquals("Reset failed", ShadowToast.getTextOfLatestToast());
        reset(reset, "nobody", "granite", "other@example.com");
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
    }
}
