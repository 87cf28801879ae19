// Stand-in for the maker's configuration utility (not served by any registry):
// reads configuration.properties from the classpath; a Java system property of the same name wins.
package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class ConfigurationProperties {

	private static ConfigurationProperties cInstance = null;
	private final Properties iProperties = new Properties();

	private ConfigurationProperties() {
		try (InputStream lIn = ConfigurationProperties.class.getResourceAsStream("/configuration.properties")) {
			if (lIn != null) iProperties.load(lIn);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized ConfigurationProperties get() {
		if (cInstance == null) cInstance = new ConfigurationProperties();
		return cInstance;
	}

	public String get(String pKey) {
		return System.getProperty(pKey, iProperties.getProperty(pKey));
	}
}
