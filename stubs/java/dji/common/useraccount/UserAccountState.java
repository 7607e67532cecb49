// Stand-in for the DJI Mobile SDK: account login state.
package dji.common.useraccount;

public enum UserAccountState {
    NOT_LOGGED_IN, AUTHORIZED;
}
