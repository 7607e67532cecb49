// Stand-in for the DJI Mobile SDK: the maker's user account. Logging in succeeds at once as the account named by
// the system property dji.sim.account (default "pilot"); logging out forgets it.
package dji.sdk.useraccount;

import android.content.Context;

import dji.common.error.DJIError;
import dji.common.useraccount.UserAccountState;
import dji.common.util.CommonCallbacks;
import dji.sdk.products.Aircraft;

public class UserAccountManager {
    private static final UserAccountManager instance = new UserAccountManager();

    private volatile UserAccountState state = UserAccountState.NOT_LOGGED_IN;

    public static UserAccountManager getInstance() {
        return instance;
    }

    public UserAccountState getUserAccountState() {
        return state;
    }

    public void logIntoDJIUserAccount(Context context, CommonCallbacks.CompletionCallbackWith<UserAccountState> callback) {
        state = UserAccountState.AUTHORIZED;
        Aircraft.answer(callback, state);
    }

    public void logoutOfDJIUserAccount(CommonCallbacks.CompletionCallback callback) {
        state = UserAccountState.NOT_LOGGED_IN;
        Aircraft.answer(callback, null);
    }

    public void getLoggedInDJIUserAccountName(CommonCallbacks.CompletionCallbackWith<String> callback) {
        if (state == UserAccountState.NOT_LOGGED_IN) {
            Aircraft.refuse(callback, new DJIError("Not logged in"));
        } else {
            Aircraft.answer(callback, System.getProperty("dji.sim.account", "pilot"));
        }
    }
}
