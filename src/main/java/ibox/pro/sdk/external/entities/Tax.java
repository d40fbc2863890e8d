/*
 * Read-only view of a tax entry held in JSON: its name, VAT rate code and percentage rate, with
 * each getter returning a neutral default instead of throwing.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

/**
 * Налог
 */
public class Tax extends AbstractEntity
{
    private static final long serialVersionUID = 1524857794529088922L;

    /* Поля */
    private static class Consts
    {
        private static final String Name = "Name";
        private static final String Rate = "Rate";
        private static final String Code = "Code";
    }

    /* Конструктор */
    public Tax(JSONObject json)
    {
        super(json);
    }

    /**
     * Имя налога
     */
    public String getName()
    {
        try
        {
            // An absent or JSON-null Name gives an empty string, and so does any other read error.
            return getJSON().has(Consts.Name) && !getJSON().isNull(Consts.Name) ? getJSON().getString(Consts.Name) : "";
        }
        catch (Exception ignored)
        {
            return "";
        }
    }

    /**
     * Ставка налога в %
     */
    public double getRate()
    {
        try
        {
            // A missing or non-numeric Rate yields 0, which cannot be told apart from a real zero
            // rate.
            return getJSON().getDouble(Consts.Rate);
        }
        catch (Exception ignored)
        {
            return 0;
        }
    }

    /**
     * Код ставки НДС
     */
    public String getCode()
    {
        try
        {
            // Applies the same absent-or-null handling as getName to the VAT code.
            return getJSON().has(Consts.Code) && !getJSON().isNull(Consts.Code) ? getJSON().getString(Consts.Code) : "";
        }
        catch (Exception ignored)
        {
            return "";
        }
    }
}
