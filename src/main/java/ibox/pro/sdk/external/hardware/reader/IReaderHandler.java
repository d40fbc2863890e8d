package ibox.pro.sdk.external.hardware.reader;

import java.util.Hashtable;

/**
 * Интерфейс для работы с устройствами чтения
 */
public interface IReaderHandler {

    /**
     * These fields sit in a class nested in the interface, so every reader implementation shares
     * the same values.
     */
    class Consts {
        /** Количество знаков в дробной части по умолчанию */
        public static final int DEF_DECIMALS_COUNT = 2;
        /** Заголовок AID МИР */
        public static final String MIR_AID_HEADER = "A000000658";
    }

    /** Тип транзакции чипа */
    enum ChipTransactionType
    {
        /**
         * Passed to setAmount, startEMVTransaction and startNFCTransaction to tell the reader
         * which operation the chip data is for.
         */
        SALE,
        CANCEL,
        RETURN
    }

    /** Останавливает устройство */
    void stop();
    /** Запускает устройство */
    void start();
    /** Приостанавливает устройство */
    void pause();
    /** Возобновляет работу устройства */
    void resume();
    /** Устройство подключено */
    boolean isConnected();
    /** Беспроводное устройство*/
    boolean isWireless();
    /** Устройство распознаёт чип карты */
    boolean canDetectChip();
    /** Поддержка ввода ПИН-кода */
    boolean isPinInputSupported();
    /** Поддержка USB-соединения */
    boolean isUSBSupported();

    /** Начать автоконфигурирование устройства */
    void startAutoConfig();

    /** Запросить подготовку ридера к принятию карты */
    void requestInsertCard();

    /** Запросить номер карты */
    void readCardPan();

    /** Запросить ввод ПИН-кода */
    void requestPin();

    /** Отменить ожидание ПИН-кода */
    void cancelRequestPin();

    /** Запросить подпись после списания по магнитной полосе */
    boolean requestSignForSwipe();

    /** Запросить подпись после списания с чипа */
    boolean requestSignForEMV();

    /** Запросить подпись после списания бесконтактно */
    boolean requestSignForNFC();

    /** Завершить транзакцию */
    void finalizeTransaction();

    /** Метод устанавливает флаг "Разрешать чтение чипа" */
    void setAcceptEMV(boolean acceptEMV);

    /** Метод устанавливает флаг "Разрешать проведение по магнитной полосе" */
    void setAcceptSwipe(boolean acceptSwipe);

    /** Метод устанавливает флаг "Разрешать проведение по NFC" */
    void setAcceptNFC(boolean acceptNFC);

    /** Установить используемую в транзакциях валюту */
    void setCurrencyName(String currencyName);

    /** Метод позволяет установить слушателя событий */
    void setListener(ReaderListener listener);

    /** Установить сумму транзакции */
    void setAmount(ChipTransactionType transactionType, double amount, String currency, int decimalCount);

    /** Установить сумму транзакции, начать чтение чипа */
    void startEMVTransaction(ChipTransactionType transactionType, double amount, String currency, int decimalCount);

    /** Установить сумму транзакции, начать чтение NFC */
    void startNFCTransaction(ChipTransactionType transactionType, double amount, String currency, int decimalCount);

    /** EMV поддерживается */
    boolean isEMVSupported();
    /** NFC поддерживается */
    boolean isNFCSupported();
    /** Поддержка чтения нескольких карт - одновременно NFC и контактной EMV */
    boolean isMultiInputSupported();

    // Функции для обработки произвольных девайсов
    /** Установить произвольные параметры ридера */
    void setCustomReaderParams(Hashtable<String, Object> params);
    /** Включение/выключение звуков ридера */
    void setSoundEnabled(boolean enabled);

    // MIFARE
    /** Установить адрес блока для операций с картой MIFARE */
    void setMifareBlockaddr(String blockaddr);
    /** Установить ключ карты MIFARE */
    void setMifareKeyValue(String keyValue);
    /** Установить длину данных для операций с картой MIFARE */
    void setMifareLen(int len);
    /** Произвести операцию с картой MIFARE */
    void doMifareCard(String key, int value);
    /** Получить сообщение состояния после вызова операции с MIFARE
     * @return Сообщение состояния
     */
    String getMifareStatusMsg();
    // Операции с NFC-картами
    /** Включить питание NFC-модуля */
    void powerOnNFC(int timeout, int mode);
    /** Выключить питание NFC-модуля */
    void powerOffNFC(int mode);
    /** Отправить APDU-команду на NFC-карту */
    void sendApduByNFC(String apdu, int idx);
}
