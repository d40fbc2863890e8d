package ibox.pro.sdk.external.hardware.reader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Информация о ридере
 */
public class ReaderInfo implements Serializable {

    /**
     * Hashtable rejects null keys and values, so put with a null key or value throws
     * NullPointerException.
     */
    private Hashtable<String, String> readerInfo;

    /** Константы информации ридера */
    public static class Consts {
        public static final String BOOTLOADER_VERSION   = "bootloaderVersion";  //Версия бутлоадера
        public static final String HARDWARE_VERSION     = "hardwareVersion";    //Версия аппаратной части
        public static final String FIRMWARE_VERSION     = "firmwareVersion";    //Версия прошивки
        public static final String SERIAL_NUMBER        = "serialNumber";       //Серийный номер
        public static final String POS_ID               = "posId";              //ID PinPad-а
    }

    /** Конструктор */
    public ReaderInfo() {
        readerInfo = new Hashtable<>();
    }

    /**
     * Конструктор
     * @param readerInfo - map с информацией о ридере, ключи и значения имеют тип String
     */
    public ReaderInfo(Map<String, String> readerInfo) {
        // Copies the given map, so later changes to that map are not seen here. A null map, or one
        // holding a null key or value, throws NullPointerException.
        this.readerInfo = new Hashtable<>(readerInfo);
    }

    /* Очищает информацию */
    public void clear() {
        if (readerInfo != null)
            readerInfo.clear();
    }

    /* Кладет информацию о ридере */
    public void put(String key, String value) {
        if (readerInfo != null)
            readerInfo.put(key, value);
    }

    /* Возвращает информацию о ридере */
    public Map<String, String> values() {
        // Returns a copy, so changes made by the caller do not reach this object.
        return (readerInfo == null) ? null : new HashMap<>(readerInfo);
    }

    /** Версия бутлоадера */
    public String getBootloaderVersion() {
        // Each getter returns null when its key was never put.
        return (readerInfo == null) ? null : readerInfo.get(Consts.BOOTLOADER_VERSION);
    }

    /** Версия аппаратной части */
    public String getHardwareVersion() {
        return (readerInfo == null) ? null : readerInfo.get(Consts.HARDWARE_VERSION);
    }

    /** Версия прошивки */
    public String getFirmwareVersion() {
        return (readerInfo == null) ? null : readerInfo.get(Consts.FIRMWARE_VERSION);
    }

    /** Серийный номер */
    public String getSerialNumber() {
        return (readerInfo == null) ? null : readerInfo.get(Consts.SERIAL_NUMBER);
    }

    /** ID PinPad-а */
    public String getPosID() {
        return (readerInfo == null) ? null : readerInfo.get(Consts.POS_ID);
    }
}
