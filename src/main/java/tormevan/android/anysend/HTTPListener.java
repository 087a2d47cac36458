/*
 * Callbacks a request reports its outcome to, with onFinish last.
 */
package tormevan.android.anysend;

public interface HTTPListener {
	public void onFinish();
	public void onFailure(int reason);
	public void onSuccess(String content, int httpCode);
}
