package ibox.pro.sdk.external.hardware.reader;

import java.util.Hashtable;
import java.util.List;

/**
 * Интерфейс, который должен быть реализован в случае класса, использующего IReaderHandler
 */
public interface ReaderListener {

    /**
     * The codes do not follow declaration order, so never rely on ordinal(). Store and compare
     * them through getValue and fromInt. The negative codes cover the blocklist and the NFC and
     * EMV support checks. 1 is approval, and 20 and 30 to 43 are failures.
     */
    enum TransactionResult {
        BLOCKLISTED(-4),
        NFC_LIMIT_EXCEEDED(-3),
        NFC_NOT_SUPPORTED(-2),
        EMV_NOT_ALLOWED(-1),    //Читалка не поддерживает EMV карты
        ERROR(20),              //Неизвестная ошибка
        APPROVED(1),            //Операция одобрена
        TERMINATED(30),         //Проведение транзакции прервано
        DECLINED(31),           //Операция отклонена
        CONDITION_NOT_SATISFIED(32),//Условия использования не выполнены
        CANCEL(33),             //Отмена
        CAPK_FAIL(34),          //Ошибка валидации открытого ключа (EMV)
        NOT_ICC(35),            //Тип карты не является EMV
        MISSING_MANDATORY_DATA(36),//Отсутствуют обязательные данные
        INVALID_ICC_DATA(37),   //Данные карты не прошли проверку
        NO_EMV_APPS(38),        //Нет подходящих приложений на карте
        CARD_BLOCKED(39),       //Карта заблокирована
        APPLICATION_BLOCKED(40),//Приложение заблокировано
        DEVICE_ERROR(41),       //Ошибка ридера
        CARD_NOT_SUPPORTED(42), //Карта не поддерживается
        SELECT_APP_FAIL(43),    //Ошибка выбора приложения

        //======= Коды в диапазоне [2001; 2999]
        CMD_NOT_AVAILABLE(2001),    //Невыполнимая команда
        TIMEOUT(2002),              //Таймаут
        DEVICE_RESET(2003),         //Устройство находится в состоянии перезагрузки
        DEVICE_BUSY(2004),          //Устройство занято
        INPUT_OUT_OF_RANGE(2005),   //Ввод вне диапазона
        INPUT_INVALID_FORMAT(2006), //Неверный формат - ошибка ввода
        INPUT_ZERO_VALUES(2007),    //Неверный ввод - нулевое значение
        INPUT_INVALID(2008),        //Недопустимый ввод
        CASHBACK_NOT_SUPPORTED(2009),   //Кэшбэк не поддерживается
        CRC_ERROR(2010),                //Ошибка CRC
        COMM_ERROR(2011),               //Ошибка линии связи
        ZERO_TRAN_EMV(2012),            //Нулевая транзакция EMV
        CARD_SCHEME_NOT_MATCHED(2013),  //Схема карты не соответствует требованиям или AID не включен
        ICC_CARD_REMOVED(2014);         //Карта с чипом была извлечена

        /** Код результата */
        private int mValue;

        /**
         * Every code must be unique, because fromInt returns the first constant with a matching
         * value.
         */
        TransactionResult(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Получение результата из целочисленного значения
         * @param value - целочисленный код результата
         * @return результат или null, если код неизвестен
         */
        public static TransactionResult fromInt(int value) {
            // A linear scan over all constants. An unknown code gives null, so callers must check
            // for null before switching on the result.
            for (TransactionResult transactionResult : values()) {
                if (transactionResult.mValue == value)
                    return transactionResult;
            }

            return null;
        }
    }

    /** Коды кнопок пин-пада */
    enum PinPadKeyCode
    {
        /**
         * Only the kind of key is reported; KEY_NUM does not say which digit was pressed.
         */
        KEY_NUM,    // цифры
        KEY_CANCEL, // отмена
        KEY_OK      // подтверждение
    }

    /** Событие чтения */
    enum ReaderEvent {
        /**
         * Delivered through onEvent.
         */
        BAD_SWIPE, //некорректное проведение карты
        LOW_BATTERY, //низкий заряд батареи
        CARD_TIMEOUT, //время ожидания карты истекло
    }

    /** Изменение состояния соединения */
    void onConnectionChanged(boolean isConnected);
    /** Получена информация о проведении банковской карты через магнитную полосу */
    void onCardSwiped(String track2Data);
    /** Вставлена карта с чипом */
    void onEMVInserted();
    /** Карта обнаружена в поле NFC */
    void onNFCDetected();
    /** Вывод списка приложений для выбора в обработку */
    int onSelectApplication(List<String> applications);
    /** Онлайн-обработка */
    String onProcessOnline(String data);
    /** Завершение чтения данных по микросхеме */
    void onEMVFinished(TransactionResult transactionResult, String data);
    /** Получен ХЭШ PAN */
    void onHashPanReceived(String panHash);
    /** Получен PAN */
    void onPanReceived(String pan);
    /** Уровень заряда батареи */
    void onBatteryStatus(int level);
    /** Вызов события */
    void onEvent(ReaderEvent event);
    /** Ошибка */
    void onError();
    /** Запрос PIN-кода */
    void onPinRequest();
    /** Превышено время ожидания ввода PIN-кода */
    void onPinTimeout();
    /** ПИН код введен */
    void onPinEntered(String pinBlock);
    /** Нажатие на кнопку ПИН-пада */
    void onPinPadPressed(PinPadKeyCode keyCode);

    /** Ожидание карты */
    void onWaitingForCard();
    /** Отмена ожидания карты */
    void onWaitingForCardCanceled();

    /** Прогресс автоконфигурирования */
    void onAutoConfigProgress(double progress);
    /** Ошибка автоконфигурирования */
    void onAutoConfigError();
    /** Автоконфигурирование завершено */
    void onAutoConfigFinished(String section, boolean success);
    /** Начало инициализации устройства */
    void onStartInit();
    /** Окончание инициализации устройства */
    void onStopInit(boolean success, ReaderInfo readerInfo);

    /** Заключительный колбэк процесса поиска карт MIFARE */
    void onSearchMifareCardResult(Hashtable<String, String> record);
    /** Заключительный колбэк верификации карты MIFARE */
    void onVerifyMifareCardResult(boolean b);
    /** Вывод результата записи на карту MIFARE */
    void onWriteMifareCardResult(boolean b);
    /** Заключительный колбэк процесса чтения в MIFARE-карте */
    void onReadMifareCardResult(Hashtable<String, String> data);
    /** Заключительный колбэк процесса инкремента/декремента */
    void onOperateMifareCardResult(Hashtable<String, String> data);
    /** Передача данных карты MIFARE */
    void onTransferMifareData(String data);
    /** Заключительный колбэк процесса завершения обработки данных на MIFARE-карте */
    void onFinishMifareCardResult(boolean b);

    /** Включение питания NFC карты */
    void onReturnPowerOnNFCResult(boolean b);
    /** Отправка команды NFC карте */
    void onReturnNFCApduResult(boolean b, String text, int apduLength);
    /** Выключение питания NFC карты */
    void onReturnPowerOffNFCResult(boolean b);
}
