/*
 * Read-only view of the POS terminal record attached to a transaction, exposing its ID, e-mail and
 * name from JSON with defaults in place of errors.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

/**
 * pos-терминал, на котором совершалась транзакция
 */
public class TranPos extends AbstractEntity {

    /* Поля */
    private static class Consts
    {
        private static final String ID      = "ID";
        private static final String Email   = "Email";
        private static final String Name    = "Name";
    }

    public TranPos(JSONObject json)
    {
        super(json);
    }

    public int getID()
    {
        try
        {
            // Returns -1 for an absent, JSON-null or unreadable ID.
            return getJSON().has(Consts.ID) && !getJSON().isNull(Consts.ID) ? getJSON().getInt(Consts.ID) : -1;
        }
        catch (Exception ignored)
        {
            return -1;
        }
    }

    public String getEmail()
    {
        try
        {
            // An absent or JSON-null e-mail gives an empty string, as does any read error; getName
            // follows the same rule.
            return getJSON().has(Consts.Email) && !getJSON().isNull(Consts.Email) ? getJSON().getString(Consts.Email) : "";
        }
        catch (Exception ignored)
        {
            return "";
        }
    }

    public String getName()
    {
        try
        {
            return getJSON().has(Consts.Name) && !getJSON().isNull(Consts.Name) ? getJSON().getString(Consts.Name) : "";
        }
        catch (Exception ignored)
        {
            return "";
        }
    }
}
