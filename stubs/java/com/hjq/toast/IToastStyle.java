// Small replacement for the hjq toast library: shows the text as an android Toast.
package com.hjq.toast;

/** The look of the toasts ToastUtils shows. */
public interface IToastStyle {
}
