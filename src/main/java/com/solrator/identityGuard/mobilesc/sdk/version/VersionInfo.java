/*
 * Reads build version numbers from a properties resource on the classpath and formats them as
 * "major.minor.increment" plus a build number. Any failure while loading or parsing is caught and
 * leaves null values, which the getters replace with fixed fallbacks.
 */
package com.solrator.identityGuard.mobilesc.sdk.version;

import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {
    private int major = 0;
    private int minor = 0;
    private int increment = 0;
    private String buildNumber = "";
    private String version = "";

    public VersionInfo() {

        try {
            Properties props = new Properties();
            try (InputStream in = VersionInfo.class.getResourceAsStream("/assets/www/version.properties")) {
                props.load(in);
            }

            // Example: MAJOR 5, MINOR 2 and INCREMENT 1 build "5.2.1"; with BL_BUILD_NUMBER 17,
            // getFullVersion gives "5.2.1(17)".
            version = props.getProperty("BL_BUILD_MAJOR");
            if (version == null) {
                version = "";
            } else {
                major = Integer.parseInt(version);
            }
            String part = props.getProperty("BL_BUILD_MINOR");
            if (part != null) {
                version += "." + part;
                minor = Integer.parseInt(part);
            }
            part = props.getProperty("BL_BUILD_INCREMENT");
            if (part != null) {
                version += "." + part;
                increment = Integer.parseInt(part);
            }

            // An absent BL_BUILD_NUMBER leaves null here, which getBuildNumber reports as "0".
            buildNumber = props.getProperty("BL_BUILD_NUMBER");
        } catch (Exception e) {
            // A missing resource also ends up here, because getResourceAsStream then returns null
            // and load throws. major, minor and increment keep any values parsed before the
            // failure.
            version = null;
            buildNumber = null;
        }

    }

    public String getVersion() {
        return version == null ? "3.3.0" : version;
    }

    public String getFullVersion() {
        return getVersion() == null ? "3.3.0.0" : getVersion() + "(" + getBuildNumber() + ")";
    }

    public String getBuildNumber() {
        return buildNumber == null ? "0" : buildNumber;
    }
}
