package ibox.pro.sdk.external.hardware.reader;

import ibox.pro.sdk.external.AttachCardContext;
import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.ReversePaymentContext;

/**
 * Интерфейс работы с внешним приложением
 */
public interface IExternalAppReaderHandler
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

    /** Продажа */
    PaymentOperationResult sale(PaymentContext context);

    /** Аннулирование */
    PaymentOperationResult void_(ReversePaymentContext context);

    /** Возврат */
    PaymentOperationResult refund(ReversePaymentContext context);

    /** Создание связанной карты */
    PaymentOperationResult createLinkedCard(AttachCardContext context);

    /**
     * Результат взаимодействия с внешним приложением.
     */
    class Result
    {
        /**
         * A fresh result reports failure: success is false, errorMsg is empty and errorCode is 0
         * until they are set. The fields are package-private, so readers in this package can also
         * set them directly.
         */
        boolean success;        //Успех операции
        String errorMsg = "";   //Сообщение об ошибке
        int errorCode = 0;      //Код ошибки

        public boolean isSuccess() { return success; }
        /**
         * Setters return this for chaining. The inherited setters return Result, so in a
         * PaymentOperationResult chain call its own setters first, or the subtype is lost.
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
         * Both stay null unless set.
         */
        String resultTranID;
        String panHash;

        public String getResultTranID() { return resultTranID; }
        public PaymentOperationResult setResultTranID(String pResultTranID) { this.resultTranID = pResultTranID; return this; }

        public String getPanHash() { return panHash; }
        public PaymentOperationResult setPanHash(String pPanHash) { this.panHash = pPanHash; return this; }
    }
}
