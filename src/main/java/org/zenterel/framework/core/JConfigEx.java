package org.zenterel.framework.core;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings read from "<code>.properties" on the classpath. Each code's file is read once, by the
 * first getInstance call for it; the getters take the code whose file they read.
 */
public class JConfigEx {
    private static final JConfigEx instance = new JConfigEx();
    private static final ConcurrentHashMap<String, Properties> configs = new ConcurrentHashMap<>();

    public static synchronized JConfigEx getInstance(String code) throws Exception {
        if(!configs.containsKey(code)) {
            InputStream in = JConfigEx.class.getResourceAsStream("/" + code + ".properties");
            if(in == null) {
                throw new FileNotFoundException(code + ".properties is not on the classpath");
            }
            Properties properties = new Properties();
            try(in) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            configs.put(code, properties);
        }
        return instance;
    }

    public String getString(String code, String key) {
        return configs.get(code).getProperty(key, "").trim();
    }

    public int getInt(String code, String key) {
        return Integer.parseInt(getString(code, key));
    }

    public boolean getBoolean(String code, String key) {
        return Boolean.parseBoolean(getString(code, key));
    }
}
