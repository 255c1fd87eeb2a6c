/*
 * Runs a license check by calling a method, found by name through reflection on a target object,
 * with the caller's name and expiry buffers. init must set the target and method name before check
 * runs. Any lookup or call failure becomes a LicenseException, keeping the target's own message
 * when it threw one.
 */
package com.dorrotor.license;

import com.lantelio.spi.License;

import java.lang.reflect.InvocationTargetException;

/*
 * A license that delegates the check to a method, looked up by name through
 * reflection, on a target object.
 */

public class ReflectiveLicense implements License {
	/**
	 * The second argument must be a String by the time check runs, since check casts it.
	 */
	protected void init(Object object, Object object2) {
		m_methodName = object2;
		m_target = object;
	}

	public boolean check(boolean atruntime, StringBuffer name, StringBuffer expires) {

		// Checks made outside runtime are refused outright.
		if (atruntime == false)
			throw new LicenseException(xorDecode(""));
		try {
			// Both parameter types come from one static cached class, loaded on first use and then
			// shared by every instance.
			m_target.getClass()
					.getMethod(
							(String) m_methodName,
							new Class[] {
									(m_cachedClass == null ? (m_cachedClass = loadClass(xorDecode("")))
											: m_cachedClass),
									(m_cachedClass == null ? (m_cachedClass = loadClass(xorDecode("")))
											: m_cachedClass) })
					.invoke(m_target, new Object[] { name, expires });
		}

		catch (Throwable e) {
			JintegraHelpers.logError(e);

			if (e instanceof LicenseException)
				throw new LicenseException(e.getMessage());

			// Reflection wraps exceptions thrown by the target, so the cause is unwrapped to keep
			// its LicenseException message.
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;

				JintegraHelpers.logError(ite.getTargetException());
				if (ite.getTargetException() instanceof LicenseException)
					throw new LicenseException(ite.getTargetException()
							.getMessage());
			}

			throw new LicenseException(xorDecode(""));
		}

		return true;
	}

	/**
	 * A missing class becomes an Error, so callers need no checked exception.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	protected Object m_target = null;

	protected Object m_methodName = null;

	// XORs each character with a key that repeats every five positions.
	private static String xorDecode(String encoded) {
		char[] cbuf = encoded.toCharArray();
		int n = cbuf.length;
		for (int i = 0; i < n; i++) {
			char c = cbuf[i];
			// Position 7 takes the third key, since 7 % 5 is 2.
			switch (i % 5) {
			case 0:
				c ^= 106;
				break;
			case 1:
				c ^= 122;
				break;
			case 2:
				c ^= 82;
				break;
			case 3:
				c ^= 18;
				break;
			default:
				c ^= 13;
			}
			cbuf[i] = c;
		}
		return new String(cbuf);
	}

	static Class m_cachedClass;
}
