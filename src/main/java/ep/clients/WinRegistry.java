/*
 * Gives thin static wrappers over JNA's Advapi32Util: an int root-key constant becomes an HKEY
 * handle, and the key path, value name and view flag pass straight through. Every call goes to the
 * registry directly, with nothing cached. Only readString checks that the value exists first, so a
 * missing value gives null.
 */
package ep.clients;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg.HKEY;

/**
 * Windows registry access. hkey is a root key (HKEY_LOCAL_MACHINE or HKEY_CURRENT_USER); wow64 is
 * the extra access flag (0, KEY_WOW64_64KEY = the 64 bit view, KEY_WOW64_32KEY = the 32 bit view).
 */
public class WinRegistry {
	/**
	 * These are the numeric Windows predefined root handles, which new HKEY(int) wraps as the
	 * handle pointer.
	 */
	public static final int HKEY_CURRENT_USER = 0x80000001;
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;
	public static final int KEY_WOW64_32KEY = WinNT.KEY_WOW64_32KEY;
	public static final int KEY_WOW64_64KEY = WinNT.KEY_WOW64_64KEY;

	/**
	 * createKey and deleteKey pass no view flag, so they act on the process's default registry
	 * view.
	 */
	public static void createKey(int hkey, String key)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Advapi32Util.registryCreateKey(new HKEY(hkey), key);
	}

	public static void deleteKey(int hkey, String key)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Advapi32Util.registryDeleteKey(new HKEY(hkey), key);
	}

	/**
	 * Returns null when the value is missing.
	 */
	public static String readString(int hkey, String key, String valueName, int wow64)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Checking first avoids the exception that registryGetStringValue raises for a missing
		// value.
		if (!Advapi32Util.registryValueExists(new HKEY(hkey), key, valueName, wow64)) {
			return null;
		}
		return Advapi32Util.registryGetStringValue(new HKEY(hkey), key, valueName, wow64);
	}

	/**
	 * Returns the names of the key's subkeys.
	 */
	public static List<String> readStringSubKeys(int hkey, String key, int wow64)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Arrays.asList gives a fixed-size list backed by the returned array, so callers cannot
		// add or remove names.
		return Arrays.asList(Advapi32Util.registryGetKeys(new HKEY(hkey), key, wow64));
	}

	public static void writeStringValue(int hkey, String key, String valueName, String value, int wow64)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Advapi32Util.registrySetStringValue(new HKEY(hkey), key, valueName, value, wow64);
	}

	public static void deleteValue(int hkey, String key, String valueName, int wow64)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Advapi32Util.registryDeleteValue(new HKEY(hkey), key, valueName, wow64);
	}
}
