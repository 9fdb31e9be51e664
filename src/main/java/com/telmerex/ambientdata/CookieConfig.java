/*
 * Holds one cookie's name and path, as chosen by AmbientDataConfig.getCookieConfiguration. Also
 * lists the cookie types, each with the XML Type value used to find its element and the defaults
 * used when configuration gives none.
 */
package com.telmerex.ambientdata;

public class CookieConfig {

    private String cookieName;

    private String path;

    /**
     * Values are stored as given; neither is checked.
     */
    public CookieConfig(String cookieName, String path) {
        this.cookieName = cookieName;
        this.path = path;
    }

    public String getCookieName() {
        return cookieName;
    }

    public String getPath() {
        return path;
    }

    public enum CookieType {

        /**
         * The first value must equal the Type attribute of a Cookie element in the configuration.
         * Every type defaults to an empty path.
         */
        TRACKING("Tracking", "TAFTrackingId", ""), SESSION("Session", "TAFSessionId", ""), ADF("ADF", "TAFClaims", "");

        private String attribute;

        private String defaultName;

        private String defaultPath;

        CookieType(String xmlAttribute, String defaultName, String defaultPath) {
            this.attribute = xmlAttribute;
            this.defaultName = defaultName;
            this.defaultPath = defaultPath;

        }

        public String getXmlAttribute() {
            return this.attribute;
        }

        public String getDefaultName() {
            return this.defaultName;
        }

        public String getDefaultPath() {
            return this.defaultPath;
        }

    }
}
