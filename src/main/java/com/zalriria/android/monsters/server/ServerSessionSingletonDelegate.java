/*
 * Callback pair a caller implements: a result tagged with an integer id, or an error message.
 */
package com.zalriria.android.monsters.server;

public interface ServerSessionSingletonDelegate
{
	void onSuccess(int accessId, Object obj);
	void onError(String errMsg);
}
