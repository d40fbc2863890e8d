/*
 * Read-only view of a tax amount recorded on an operation: its name, VAT code, total (stored under
 * the TotalTax key) and rate. Each getter turns any error into an empty string or zero.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

/**
 * Внесение налога
 */
public class TaxContribution extends AbstractEntity
{
    private static final long serialVersionUID = -6235170990003842123L;

    /* Поля */
    private static class Consts
    {
        private static final String Name = "Name";
        private static final String Code = "Code";
        private static final String Total = "TotalTax";
        private static final String Rate = "Rate";
    }

    /* Конструктор */
    public TaxContribution(JSONObject json)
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
            // There is no presence check, so a missing Name surfaces as a JSONException from
            // org.json and is returned as an empty string.
            return getJSON().getString(Consts.Name);
        }
        catch (Exception ignored)
        {
            return "";
        }
    }
    /**
     * Код ставки НДС
     */
    public String getCode() {
        try {
            // Same handling as getName: a missing code comes back as an empty string.
            return getJSON().getString(Consts.Code);
        } catch (Exception ignored) {
            return "";
        }
    }
    /**
     * Сумма налога
     */
    public double getTotal()
    {
        try
        {
            // The total is read from TotalTax, not Total; a missing or non-numeric value returns
            // 0.
            return getJSON().getDouble(Consts.Total);
        }
        catch (Exception ignored)
        {
            return 0;
        }
    }

    /**
     * Ставка налога в %
     */
    public double getRate()
    {
        try
        {
            // As in getTotal, any failure gives 0.
            return getJSON().getDouble(Consts.Rate);
        }
        catch (Exception ignored)
        {
            return 0;
        }
    }

}
