// Stand-in for the platform's HiStringManager: texts from LocalStrings.properties, formatted with their args.
package com.brinofen.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

public class HiStringManager {

	private static final HiStringManager manager = new HiStringManager();
	private final Properties strings = new Properties();

	private HiStringManager() {
		try (InputStream in = HiStringManager.class.getResourceAsStream("LocalStrings.properties")) {
			strings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static HiStringManager getManager() {
		return manager;
	}

	public String getString(String key, Object... args) {
		return MessageFormat.format(strings.getProperty(key, key), args);
	}
}
