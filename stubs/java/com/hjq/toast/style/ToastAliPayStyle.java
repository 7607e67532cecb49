// Small replacement for the hjq toast library: shows the text as an android Toast.
package com.hjq.toast.style;

import android.content.Context;

import com.hjq.toast.IToastStyle;

public class ToastAliPayStyle implements IToastStyle {

    public ToastAliPayStyle(Context context) {
    }
}
