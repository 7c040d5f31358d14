/*
 * Loads the JSON configuration from a path relative to the working directory, then overlays
 * entries from etc/streamdocs.properties under the home directory. Only property keys starting
 * with server., contexts.contextParam. or contexts.environment. are copied, each as a string
 * member of the matching nested JSON object. Callers then read the top-level sections through
 * getProperty.
 */
package com.seldavex.http.daemon;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaemonizerProperties {

	private static final Logger logger = LoggerFactory.getLogger(DaemonizerProperties.class);
	/**
	 * Each alternative is anchored at the start, so a prefix only counts when the key begins with
	 * it.
	 */
	private static final Pattern PATTERN = Pattern.compile("^server\\.|^contexts\\.contextParam\\.|^contexts\\.environment\\.");

	private final JsonObject properties;

	public DaemonizerProperties(String jsonRelativePath) throws IOException {
		properties = jsonToProperties(jsonRelativePath);

		// The merge runs after parsing, so a property overrides a JSON member of the same name.
		mergeProperties(properties);
	}

	private JsonObject jsonToProperties(String jsonRelativePath) throws IOException {
		try (InputStreamReader reader = new InputStreamReader(getPropertiesStream(jsonRelativePath))) {
			return new JsonParser().parse(reader).getAsJsonObject();
		}
	}

	private void mergeProperties(JsonObject jsonObject) throws IOException {
		// When the file does not exist an empty Properties comes back and the merge changes
		// nothing.
		final Properties properties = getProperties("etc/streamdocs.properties");

		for(Object propsKey : properties.keySet()) {
			String key = (String) propsKey;
			String value = properties.getProperty(key);

			Matcher matcher = PATTERN.matcher(key);
			if(matcher.find()){
				// For "contexts.environment.dbUrl" the match is "contexts.environment."; splitting
				// on dots drops the trailing empty part, giving ["contexts","environment"].
				// Splitting the key on the pattern gives ["", "dbUrl"], so split[1] is "dbUrl".
				// Any dots after the prefix stay inside the member name.
				String matchKey = matcher.group();
				JsonObject object = getJsonObject(jsonObject, matchKey.split("\\."));
				String[] split = key.split(PATTERN.pattern());
				object.addProperty(split[1], value);
			}
		}
	}

	private Properties getProperties(String relativePath) throws IOException {
		Properties result = new Properties();
		// Resolved under HOME_DIR, unlike the JSON file, which is opened relative to the working
		// directory.
		final File streamdocsProperties = new File(HttpDaemonizer.HOME_DIR, relativePath);
		FileInputStream propertiesStream = null;

		try{
			if(streamdocsProperties.exists()){
				logger.info("Load streamdocs properties");
				propertiesStream = new FileInputStream(streamdocsProperties);
				result.load(propertiesStream);
			}
		} catch (IOException e) {
			logger.error("Cannot find file streamdocs.properties", e);
			throw new RuntimeException(e);
		} finally {
			if(propertiesStream != null){
				propertiesStream.close();
			}
		}

		return result;
	}

	private JsonObject getJsonObject(JsonObject from, String[] members) {
		JsonObject result = from;

		for(String member : members){
			// Nested objects are looked up, never created, so each section named by a prefix must
			// already exist in the JSON.
			result = result.getAsJsonObject(member);
		}

		return result;
	}

	private InputStream getPropertiesStream(String relativePath){
		try {
			return new FileInputStream(relativePath);
		} catch (FileNotFoundException e) {
			// The checked exception is turned into an unchecked one so the constructor only
			// declares IOException.
			throw new RuntimeException("Could not find property file." + relativePath);
		}
	}

	public JsonObject getProperty(String member){
		return properties.getAsJsonObject(member);
	}
}
