package com.obtaro.userfederationservice.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The plug-in's settings, read from userfederation.properties on the class path.
 * A JVM system property of the same name wins over the file.
 */
public class ConfigManager {
    private static final String PROPERTIES_FILE = "userfederation.properties";
    private static final ConfigManager INSTANCE = new ConfigManager();

    private final Properties properties = new Properties();
    private final ObjectMapper objectMapper = new ObjectMapper();

    private ConfigManager() {
        try (InputStream in = openResource(PROPERTIES_FILE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + PROPERTIES_FILE, e);
        }
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public String getProperty(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }

    /** Parses the class-path JSON file named by the setting; null when the setting or the file is missing. */
    public <T> T getJsonConfiguration(String key, TypeReference<T> type) {
        String file = getProperty(key);
        if (file == null) {
            return null;
        }
        try (InputStream in = openResource(file)) {
            return in == null ? null : objectMapper.readValue(in, type);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
    }

    private InputStream openResource(String name) {
        return ConfigManager.class.getClassLoader().getResourceAsStream(name);
    }
}
