/*
 * Holds the credentials the reader passes to the external app: a login and an access code sent
 * with every operation, and a secret key sent only with registration. The setters return this so
 * calls can be chained. updateFromCustomParams can overwrite the access code from a parameter
 * table. Equality compares all three fields, while the hash uses only login and access code.
 */
package ibox.pro.sdk.external.hardware.reader.external_app.softpos;

import android.support.annotation.Nullable;

import ibox.pro.sdk.external.hardware.reader.ISettings;

import java.util.Hashtable;

public class Settings implements ISettings {
    //region Fields
    private String login;
    private String accessCode;
    private String secretKey;
    //endregion

    //region Properties
    public String getLogin() {
        return login;
    }

    public Settings setLogin(String login) {
        this.login = login;
        return this;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public Settings setAccessCode(String accessCode) {
        this.accessCode = accessCode;
        return this;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Settings setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }
    //endregion

    //region Public
    public void updateFromCustomParams(Hashtable<String, Object> data) {
        if(data != null) {
            // Hashtable never holds null values, so String.valueOf converts the stored object; for
            // example, an Integer 1234 becomes "1234". If the key is absent, the access code is
            // left unchanged.
            if(data.containsKey("AccessCode"))
                setAccessCode(String.valueOf(data.get("AccessCode")));
        }
    }
    //endregion

    //region Override methods
    @Override
    public int hashCode() {
        // Leaving secretKey out keeps equal objects hashing equally; a null field concatenates as
        // the text "null".
        return String.valueOf(login + accessCode).hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if(obj == null) return false;
        if(obj == this) return true;
        if(obj instanceof Settings) {
            Settings o = (Settings)obj;
            return (o.login == null ? login == null : o.login.equals(login)) &&
                    (o.accessCode == null ? accessCode == null : o.accessCode.equals(accessCode)) &&
                    (o.secretKey == null ? secretKey == null : o.secretKey.equals(secretKey));
        }
        return false;
    }
    //endregion
}
