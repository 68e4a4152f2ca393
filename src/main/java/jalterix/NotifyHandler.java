package jalterix;

/**
 * Told by NotifyHandleThread about agent notifications; the caller hands one in through
 * Agent.setNotifyHandler.
 */
public interface NotifyHandler {

	public void notifyCall(int op, int type, int uid, int cmdCode);

	public void notifyCall(int op, int type, int uid, int a, int b, long c,
			int d, int cmdCode);
}
