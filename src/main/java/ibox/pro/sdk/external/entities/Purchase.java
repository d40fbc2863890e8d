/*
 * Wraps a JSON object describing one receipt line item and reads it in two shapes: named fields
 * (Title, Price, Quantity, TitleAmount, TaxCode, SKU) and numeric receipt tags stored under
 * decimal-string keys. The Build factories write one of these shapes. getTags folds both shapes
 * into a lazily cached map from tag number to string, and turns the TaxCode array into a numeric
 * VAT code. The value getters look in that map first and fall back to the named fields, while
 * getTaxCodes goes the other way, turning a numeric VAT tag back into code strings. Both caches
 * are filled on first use, and a parse failure leaves them null so the next call retries.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Покупка
 */
public class Purchase extends AbstractEntity
{
    private static final long serialVersionUID = 3770918817467324675L;

    /* Поля */
    private static class Consts
    {
        /**
         * JSON keys for the named-field shape; getTags also matches them case-insensitively when
         * mapping them onto tag numbers.
         */
        private static final String SKU         = "SKU";
        private static final String Title       = "Title";
        private static final String Price       = "Price";
        private static final String Quantity    = "Quantity";
        private static final String TaxCode     = "TaxCode";
        private static final String TitleAmount = "TitleAmount";
    }

    /* Ставки НДС */
    public static class TaxCode
    {
        /**
         * Codes held in the TaxCode JSON array; getTags turns each one into a VAT tag number from
         * 1 to 6, and getTaxCodes turns the number back.
         */
        public static final String VAT_NA    = "VATNA";
        public static final String VAT_0     = "VAT0000";
        public static final String VAT_10    = "VAT1000";
        public static final String VAT_18    = "VAT1800";
        public static final String VAT_20    = "VAT2000";
        public static final String VAT_120   = "VAT2000_12000";
        public static final String VAT_110   = "VAT1000_11000";
    }

    /* Теги чеков, печатаемых на устройстве */
    public static class Tags
    {
        public static final int Title       = 1030; //String - Имя позиции из номенклатуры
        public static final int Price       = 1079; //String - Цена за единицу
        public static final int Quantity    = 1023; //String - Количество
        public static final int VAT         = 1199; //String(int) - Тип ставки НДС: 1 - НДС 18% или 20% (в зависимости от текущего года); 2 - НДС 10%; 3 - НДС 20/120; 4 - НДС 10/110; 5 - НДС 0%; 6 - НДС не облагается
        public static final int TitleAmount = 1043; //String - Сумма операции по позиции в номенклатуре (price*quantity)

        /**
         * Negative, so it cannot collide with a receipt tag; Build(Map) stores it under the named
         * SKU key, and getTags drops it because it keeps only tag numbers above zero.
         */
        public static final int SKU         = -1000; //String - Уникальный идентификатор позиции
    }

    /* Построить покупку */
    public static Purchase Build(String  title,
                                 double  price,
                                 double  quantity,
                                 Double  titleAmount,
                                 List<String> taxCodes)
    {
        // Same as the six-argument form with no SKU, so the SKU key is left out of the JSON.
        return Build(title, price, quantity, titleAmount, taxCodes, null);
    }
    /* Построить покупку */
    public static Purchase Build(String  title,
                                 double  price,
                                 double  quantity,
                                 Double  titleAmount,
                                 List<String> taxCodes,
                                 String  sku)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(Consts.Title,  title);
            jsonObject.put(Consts.Price,  price);
            jsonObject.put(Consts.Quantity,  quantity);
            // Optional fields are written only when given, so a Purchase built without them has
            // getSKU fall back to its empty default and getTitleAmount return null.
            if (sku != null) { jsonObject.put(Consts.SKU, sku); }
            if (titleAmount != null) { jsonObject.put(Consts.TitleAmount,  titleAmount); }
            jsonObject.put(Consts.TaxCode, new JSONArray(taxCodes));
            return new Purchase(jsonObject);
        }
        catch (JSONException ignored)
        {
        }
        // Reached when org.json rejects a value, for example a NaN or infinite price or quantity,
        // which put refuses for doubles; the caller gets null instead of an exception.
        return null;
    }
    /* Построить покупку
     * tags - поля покупки в виде тегов, тем, кто не пользуется строками, советуем пользваться этим методом
     * */
    public static Purchase Build(Map<Integer, Object> tags) throws IllegalArgumentException
    {
        // A null map yields null.
        if (tags != null)
        {
            try
            {
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<Integer, Object> entry : tags.entrySet())
                {
                    // The SKU pseudo-tag goes under the named SKU field rather than a numeric key,
                    // so {1030:"Tea", -1000:"A1"} becomes {"1030":"Tea","SKU":"A1"}.
                    if (entry.getKey() == Tags.SKU)    // Обрабатываем специальным образом
                    {
                        jsonObject.put(Consts.SKU, (String)entry.getValue());
                    }
                    else
                    {
                        // Other tags are stored under their decimal string so getTags can parse
                        // the same number back. Only String, Integer and Double values are
                        // accepted; anything else, such as a Long, aborts with
                        // IllegalArgumentException, which the JSONException handler does not
                        // catch.
                        String tag = entry.getKey().toString();
                        Object value = entry.getValue();
                        if (value instanceof String) { jsonObject.put(tag, (String) value); }
                        else if (value instanceof Integer) { jsonObject.put(tag, (int) value); }
                        else if (value instanceof Double) { jsonObject.put(tag, (double) value); }
                        else { throw new IllegalArgumentException("invalid tag class"); }
                    }
                }
                return new Purchase(jsonObject);
            }
            catch (JSONException ignored) {}
        }

        return null;
    }

    /* Конструктор */
    public Purchase(JSONObject json)
    {
        super(json);
    }

    public String getTitle()
    {
        // Prefers the tag map, which also picks up a case-insensitive Title field as tag 1030, and
        // otherwise reads the named field with an empty default.
        if (getTags() != null && getTags().containsKey(Tags.Title))
        {
            try { return getTags().get(Tags.Title); } catch (Exception e) { return ""; }
        }
        else
        {
            return getString(Consts.Title, "");
        }
    }

    public double getPrice()
    {
        if (getTags() != null && getTags().containsKey(Tags.Price))
        {
            // Tag values are strings, so the price is parsed, and an unparseable string gives 0.0
            // instead of an error.
            try { return Double.parseDouble(getTags().get(Tags.Price)); } catch (Exception e) { return 0.0; }
        }
        else
        {
            return getDouble(Consts.Price, 0.0);
        }
    }

    public double getQuantity()
    {
        // Same tag-then-field lookup as getPrice, with 0.0 on a parse failure.
        if (getTags() != null && getTags().containsKey(Tags.Quantity))
        {
            try { return Double.parseDouble(getTags().get(Tags.Quantity)); } catch (Exception e) { return 0.0; }
        }
        else
        {
            return getDouble(Consts.Quantity, 0.0);
        }
    }

    public Double getTitleAmount()
    {
        // Returns a boxed Double so that an absent, JSON-null or unparseable amount comes back as
        // null, which callers can tell apart from a real 0.0.
        try {
            if (getTags() != null && getTags().containsKey(Tags.TitleAmount)){
                return Double.parseDouble(getTags().get(Tags.TitleAmount));
            } else if (getJSON().has(Consts.TitleAmount) && !getJSON().isNull(Consts.TitleAmount)) {
                return getJSON().getDouble(Consts.TitleAmount);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Cache for getTaxCodes; stays null until a read succeeds.
     */
    private  ArrayList<String>  mTaxCodes;
    public List<String> getTaxCodes()
    {
        if (mTaxCodes == null)
        {
            // This branch is taken only when the JSON itself has a 1199 key. A VAT entry that
            // getTags derived from the TaxCode array fails this test, so that array is read
            // directly and not round-tripped through the number.
            if (getTags() != null && getTags().containsKey(Tags.VAT) && getJSON().has(String.valueOf(Tags.VAT)))
            {
                mTaxCodes = new ArrayList<String>(1);
                // Reverses the mapping in getTags. Code 1 gives VAT_20 once the current calendar
                // year reaches the threshold in the code, and VAT_18 before that. Codes 2 to 6
                // give VAT_10, VAT_120, VAT_110, VAT_0 and VAT_NA, and any other number leaves the
                // list empty.
                switch (Integer.parseInt(getTags().get(Tags.VAT)))
                {
                    case 1 :
                    {
                        if (Calendar.getInstance().get(Calendar.YEAR) >= 2019)
                        {
                            mTaxCodes.add(TaxCode.VAT_20);
                        }
                        else
                        {
                            mTaxCodes.add(TaxCode.VAT_18);
                        }

                        break;
                    }
                    case 2 : mTaxCodes.add(TaxCode.VAT_10); break;
                    case 3 : mTaxCodes.add(TaxCode.VAT_120); break;
                    case 4 : mTaxCodes.add(TaxCode.VAT_110); break;
                    case 5 : mTaxCodes.add(TaxCode.VAT_0); break;
                    case 6 : mTaxCodes.add(TaxCode.VAT_NA); break;
                }
            }
            else
            {
                try
                {
                    // A missing or malformed TaxCode array throws JSONException, which leaves the
                    // cache null so a later call tries again.
                    JSONArray taxes = getJSON().getJSONArray(Consts.TaxCode);
                    mTaxCodes = new ArrayList<String>(taxes.length());
                    for (int i = 0; i < taxes.length(); i++)
                    {
                        mTaxCodes.add(taxes.getString(i));
                    }
                }
                catch (JSONException ignored)
                {
                    mTaxCodes = null;
                }
            }
        }
        return mTaxCodes;
    }

    public String getSKU()
    {
        // The SKU is read only from the named field, never from the tag map, because its tag
        // number is negative.
        return getString(Consts.SKU, "");
    }

    /* Теги уникальных полей покупки.
     * Является эрзацем полей из строкового перечня для тех, кто работает с HashMap<Integer, Object>
     * */
    private HashMap<Integer, String>  mTags;
    /**
     * Builds the tag map once. Numeric keys are taken as tag numbers, and named fields are mapped
     * onto the matching tag only if that tag is not already present. A numeric key is always put,
     * while a named key yields to an existing tag, so the numeric value wins whatever order the
     * keys come in: "Title":"A" plus "1030":"B" gives 1030 -> "B".
     */
    public HashMap<Integer, String> getTags()
    {
        if (mTags == null)
        {
            try
            {
                // Assigned before the loop, so the getTaxCodes call below, which calls back into
                // getTags, sees this partly filled map instead of recursing again.
                mTags = new HashMap<Integer, String>();

                Iterator<String> iterator = getJSON().keys();
                while (iterator.hasNext())
                {
                    String nextKey = iterator.next();
                    // JSON-null values produce no tag.
                    if (!getJSON().isNull(nextKey))
                    {
                        // Zero marks a key that matched nothing, such as the SKU field, and the
                        // tagCode > 0 check drops it.
                        int tagCode = 0;
                        try
                        {
                            tagCode = Integer.parseInt(nextKey);
                        }
                        catch (NumberFormatException e) // Непосредственно строковое поле
                        {
                            if (nextKey.equalsIgnoreCase(Consts.Title) && !mTags.containsKey(Tags.Title))
                            {
                                tagCode = Tags.Title;
                            }
                            else if (nextKey.equalsIgnoreCase(Consts.Price) && !mTags.containsKey(Tags.Price))
                            {
                                tagCode = Tags.Price;
                            }
                            else if (nextKey.equalsIgnoreCase(Consts.Quantity) && !mTags.containsKey(Tags.Quantity))
                            {
                                tagCode = Tags.Quantity;
                            }
                            else if (nextKey.equalsIgnoreCase(Consts.TitleAmount) && !mTags.containsKey(Tags.TitleAmount))
                            {
                                tagCode = Tags.TitleAmount;
                            }
                            else if (nextKey.equalsIgnoreCase(Consts.TaxCode) && !mTags.containsKey(Tags.VAT))
                            {
                                tagCode = Tags.VAT;
                                // The VAT tag is not yet in the map here, so getTaxCodes reads the
                                // TaxCode array directly and caches the result.
                                List<String> taxes = getTaxCodes();
                                if (taxes != null && taxes.size() > 0)
                                {
                                    // Only the first code in the list is converted, because the
                                    // loop breaks after one pass: [VAT_10] yields 1199 -> "2",
                                    // while an unrecognised first code adds no VAT tag.
                                    for (String taxCode : taxes)
                                    {
                                        int i_taxCode = 0;
                                        if (taxCode.equals(TaxCode.VAT_18) || taxCode.equals(TaxCode.VAT_20)) {
                                            i_taxCode = 1;
                                        } else if (taxCode.equals(TaxCode.VAT_10)) {
                                            i_taxCode = 2;
                                        } else if (taxCode.equals(TaxCode.VAT_120)) {
                                            i_taxCode = 3;
                                        } else if (taxCode.equals(TaxCode.VAT_110)) {
                                            i_taxCode = 4;
                                        } else if (taxCode.equals(TaxCode.VAT_0)) {
                                            i_taxCode = 5;
                                        } else if (taxCode.equals(TaxCode.VAT_NA)) {
                                            i_taxCode = 6;
                                        }

                                        if (i_taxCode > 0)
                                        {
                                            mTags.put(tagCode, String.valueOf(i_taxCode));
                                        }   // add vat

                                        break;
                                    }   // for taxes
                                }

                                // Skips the generic put below, which would try to read the array
                                // as a string.
                                continue;
                            }
                        }

                        // Negative tag numbers, including the SKU pseudo-tag, and unmatched names
                        // are not stored.
                        if (tagCode > 0)
                        {
                            mTags.put(tagCode, getJSON().getString(nextKey));
                        }

                        // TODO: Другие нестроковые поля
                    }
                }
            }
            catch (JSONException ignored)
            {
                // Any JSONException throws away the partial map, so the next call rebuilds it from
                // scratch.
                mTags = null;
            }
        }

        return mTags;
    }
}
