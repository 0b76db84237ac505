/*
 * Gives the install a stable random UUID. The first construction generates and stores it, and
 * later ones parse the stored text.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备UUID：第一次随机生成，之后从SharedPreferences读取
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private UUID uuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		// A stored value that is not valid UUID text makes fromString throw
		// IllegalArgumentException out of the constructor.
		if (id != null) {
			uuid = UUID.fromString(id);
		} else {
			uuid = UUID.randomUUID();
			// commit() writes before returning, so a factory created right afterwards reads the
			// same id.
			prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
