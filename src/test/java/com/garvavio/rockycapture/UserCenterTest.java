/*
 * Exercises the user-center dialog opened from the main screen: the profile fields, the privilege
 * page with its expiry dates and buy dialog, logging out to UserLogin and back in as a new
 * account, and the DJI account page. Each test opens the dialog afresh through openUserCenter.
 * Several tests idle the main looper or wait with App.until, because the dialog's content and its
 * toasts appear after the click returns.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.garvavio.rockygs.PhotoMetricUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user center, buying a feature, logging out, the DJI account. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private static Dialog openUserCenter(CaptureActivity a) {
        return Plan.dialog(a, R.id.btnUser, "UserCenter");
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The profile the user center shows: name, e-mail, company, mobile. */
    private static String profile(CaptureActivity a) throws Exception {
        Dialog d = openUserCenter(a);
        // The e-mail field fills in after the dialog opens, so the helper waits on it before
        // reading all four fields.
        App.until(() -> text(d, R.id.textEmail).length() > 0);
        return text(d, R.id.textName) + " " + text(d, R.id.textEmail) + " " + text(d, R.id.textCompany) + " "
                + text(d, R.id.textMobile);
    }

    @Test
    public void userCenterShowsTheProfileOfWhoeverIsLoggedInAndEveryPrivilegeExpired() throws Exception {
        CaptureActivity a = App.openMain();
        // The main screen opens logged in as pilot; later in this test a different account is
        // registered to show that the fields follow whoever logs in.
        assertEquals("pilot pilot@example.com Garvavio 13800000000", profile(a));
        Dialog d = openUserCenter(a);
        d.findViewById(R.id.textPrivilege).performClick();
        // The expiry texts use this zero-padded year-month-day form, so comparing the strings
        // orders them as dates, and a text before today means expired; the text itself serves as
        // the failure message.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(a.mCurrentTime);
        for (int id : new int[]{R.id.textFlight, R.id.textCamera, R.id.textPOS, R.id.textFacade, R.id.textKML,
                R.id.textTerrain, R.id.textStrip, R.id.textOrbit}) {
            assertTrue(text(d, id), text(d, id).compareTo(today) < 0);
        }
        // log out, log in as another account: its own profile shows
        CaptureApplication.getUserInstance().register("rosa", "basalt1", "rosa@example.com", "13900000005", "Quarry");
        Plan.tap(openUserCenter(a).findViewById(R.id.btnUserLogout));
        // Logging out starts UserLogin, which is built here from that started intent; the next
        // CaptureActivity is built the same way from the intent the login starts.
        UserLogin login = Robolectric.buildActivity(UserLogin.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ((TextView) login.findViewById(R.id.login_username)).setText("rosa");
        ((TextView) login.findViewById(R.id.login_password)).setText("basalt1");
        Plan.tap(login.findViewById(R.id.user_login_button));
        a = Robolectric.buildActivity(CaptureActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("rosa rosa@example.com Quarry 13900000005", profile(a));
    }

    @Test
    public void buyingShowsThePricesAndOpensTheShopButNothingBecomesPaid() throws Exception {
        CaptureActivity a = App.openMain();
        Dialog d = openUserCenter(a);
        d.findViewById(R.id.textPrivilege).performClick();
        d.findViewById(R.id.btnBuyPOS).performClick();
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing a feature to buy closes the user center and opens the price list, where item 1
        // is the permanent price.
        assertFalse(d.isShowing());
        assertEquals("Buy: POS export", shadowOf(buy).getTitle().toString());
        assertEquals("Permanent: 599.00", shadowOf(buy).getItems()[1].toString());
        // Picking a price only opens the shop page; the POS privilege stays expired and exportPos
        // still refuses.
        shadowOf(buy).clickOnItem(1);
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://shop.example/item?id=23", shop.getDataString());
        PhotoMetricUser user = CaptureApplication.getUserInstance();
        assertTrue(user.privPos().before(a.mCurrentTime));
        assertFalse(user.exportPos(false));
    }

    @Test
    public void logOutReturnsToTheLoginScreen() throws Exception {
        CaptureActivity a = App.openMain();
        openUserCenter(a).findViewById(R.id.btnUserLogout).performClick();
        // Logging out both starts UserLogin and finishes the main screen, and it clears the user's
        // checked state.
        assertEquals(UserLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertFalse(CaptureApplication.getUserInstance().checked());
    }

    @Test
    public void djiAccountLogsInAndOutFromTheUserCenter() throws Exception {
        CaptureActivity a = App.openMain();
        Dialog d = openUserCenter(a);
        d.findViewById(R.id.textDJI).performClick();
        assertEquals("Not logged in", text(d, R.id.textDjiUser));
        // The login result arrives as a toast once the looper runs.
        d.findViewById(R.id.btnLogInOut).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("AUTHORIZED", ShadowToast.getTextOfLatestToast());

        // Reopening the dialog shows the DJI user and the button switched to Log out; logging out
        // again returns both to their first texts.
        Dialog again = openUserCenter(a);
        again.findViewById(R.id.textDJI).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("pilot Log out", text(again, R.id.textDjiUser) + " " + text(again, R.id.btnLogInOut));
        again.findViewById(R.id.btnLogInOut).performClick();
        ShadowLooper.idleMainLooper();

        Dialog after = openUserCenter(a);
        after.findViewById(R.id.textDJI).performClick();
        assertEquals("Not logged in Log in", text(after, R.id.textDjiUser) + " " + text(after, R.id.btnLogInOut));
    }
}
