package ibox.pro.sdk.external.hardware.reader;

import java.math.BigDecimal;

/**
 * Интерфейс для работы с ТТК
 */
public interface ITtkReaderHandler
{
    /** Запустить */
    void start();

    /** Остановить */
    void stop();

    /** Приостановить */
    void pause();

    /** Проверка подключения устройства чтения */
    boolean isConnected();

    /** Регистрация слушателя событий устройства чтения */
    void setListener(ReaderListener listener);

    /** Установить настройки читающего устройства */
    boolean setSettings(ISettings settings);

    /** Получить настройки читающего устройства */
    ISettings getSettings();

    /**
     * Передача требуемых для выполнения транзакции данных внешней ТТК
     */
    void setTransactionData(String posID, int ern, String tranRRN, String extID, String extTranData, BigDecimal amount, String currencyCode, String description);

    //======= Основные методы
    /** Продажа */
    PaymentOperationResult sale();

    /** Аннулирование */
    PaymentOperationResult void_();

    /** Возврат */
    PaymentOperationResult refund();

    /** Сверка итогов */
    Result settlement(String data);

    /**
     * Результат взаимодействия с ТТК.
     */
    class Result
    {
        /**
         * Same contract as the external-app Result: a fresh instance reports failure with an empty
         * message and code 0.
         */
        boolean success;        //Успех операции
        String errorMsg = "";   //Сообщение об ошибке
        int errorCode = 0;      //Код ошибки

        public boolean isSuccess() { return success; }
        /**
         * Returns Result, so when chaining on a PaymentOperationResult call setRrn before the
         * inherited setters.
         */
        public Result setSuccess(boolean success) { this.success = success; return this; }

        public String getErrorMsg() { return errorMsg; }
        public Result setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; return this; }

        public Result setErrorCode(int errorCode) { this.errorCode = errorCode; return this; }
        public int getErrorCode() { return errorCode; }
    }

    /**
     * Результат выполнения платёжной операции
     */
    class PaymentOperationResult extends Result
    {
        /**
         * Null until set.
         */
        String rrn;

        public String getRrn() { return rrn; }
        public PaymentOperationResult setRrn(String rrn) { this.rrn = rrn; return this; }
    }
}
