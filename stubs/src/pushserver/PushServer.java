package pushserver;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the alarm push server that device push ids (the devices' P2P/DDNS ids) are bound to,
 * so that their alarms are pushed to this phone. It runs in-process and keeps the bound ids; binding
 * an empty id fails.
 */
public class PushServer {
	private static final Set<String> bound = new HashSet<String>();

	public static synchronized boolean bind(String pushId) {
		if (pushId == null || pushId.trim().length() == 0) {
			return false;
		}
		bound.add(pushId);
		return true;
	}

	public static synchronized boolean unbind(String pushId) {
		if (pushId == null || pushId.trim().length() == 0) {
			return false;
		}
		bound.remove(pushId);
		return true;
	}

	public static synchronized boolean isBound(String pushId) {
		return bound.contains(pushId);
	}
}
