// Stand-in for the Facebook SDK: the result callback of a dialog.
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);
	void onCancel();
	void onError(FacebookException error);
}
