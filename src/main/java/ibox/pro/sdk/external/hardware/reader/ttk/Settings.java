/*
 * Holds the values needed to reach and log in to a reader service: a POS ID, an email, a password,
 * and a host and port that default to the loopback address and 43888. Each setter returns the same
 * instance so calls can be chained, and two instances are equal only when all five values match.
 */
package ibox.pro.sdk.external.hardware.reader.ttk;

import ibox.pro.sdk.external.hardware.reader.ISettings;

public class Settings implements ISettings {
    private String posID;
    private String email;
    private String password;
    private String host = "127.0.0.1";
    private int port = 43888;

    public String getPosID() {
        return posID;
    }

    public Settings setPosID(String posID) {
        this.posID = posID;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Settings setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Settings setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getHost() {
        return host;
    }

    public Settings setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public Settings setPort(int port) {
        this.port = port;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (o == this)
            return true;

        if (o instanceof Settings) {
            Settings obj = (Settings) o;

            // Each String field is compared null-safely, so two unset values count as equal, while
            // a null and a non-null value never do.
            return (posID == null ? obj.posID == null : posID.equals(obj.posID)) &&
                    (email == null ? obj.email == null : email.equals(obj.email)) &&
                    (password == null ? obj.password == null : password.equals(obj.password)) &&
                    (port == obj.port) &&
                    (host == null ? obj.host == null : host.equals(obj.host));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Concatenating the five fields gives equal objects equal strings and so equal hashes; a
        // null field is written as "null" in that string.
        return String.valueOf(
                posID + email + password + port + host
        ).hashCode();
    }
}
