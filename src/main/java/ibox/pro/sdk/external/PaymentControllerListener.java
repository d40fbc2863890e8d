package ibox.pro.sdk.external;

import ibox.pro.sdk.external.PaymentController.PaymentError;
import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.ReaderEvent;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Every method is abstract, so an implementation must provide all of them, including the Mifare
 * and NFC callbacks. The Mifare result maps are Hashtable<String, String>, which rejects null keys
 * and values, so flags such as SUCCESS arrive as text. onAutoConfigUpdate reports a fraction: 0.25
 * means a quarter of the update has been downloaded. onSelectApplication returns an index into the
 * list it receives, so 0 selects its first entry.
 */
public interface PaymentControllerListener {

    /**
     * Вызывается после старта операции с передачей идентификатора операции
     * @param transactionID Идентификатор операции
     */
    void onTransactionStarted(String transactionID);

    /**
     * Вызывается по завершении операции. Возвращает объект, содержащий поля PaymentResultContext
     * @param result Содержит поля PaymentResultContext
     */
    void onFinished(PaymentResultContext result);

    /**
     * Вызывается при возникновении ошибки на любой стадии проведения операции
     * @param reason     Код ошибки (PaymentError)
     * @param message    Сообщение об ошибке (в основном отладочное)
     * @param returnCode Адаптерный или транзакционный код ошибки
     */
    void onError(PaymentError reason, String message, int returnCode);

    /**
     * Вызывается при получении SDK событий от считывателя
     * @param event Код события (ReaderEvent)
     * @param data  Ассоциативный массив дополнительных параметров события
     */
    void onReaderEvent(ReaderEvent event, Map<String, String> data);

    /**
     * Вызывается, если на считываемой карте обнаружено несколько приложений.
     * В этом случае нужно возвратить 0-based индекс выбранного приложения.
     * @param applications     Массив имен приложений
     * @return                 0-based индекс выбранного приложения
     */
    int onSelectApplication(List<String> applications);

    /**
     * Вызывается при формирования графика рассрочки.
     * Если метод вернул False, то считаем, что рассрочка не одобрена, и транзакция не будет начата.
     * Если метод вернул True, то идет старт транзакции. В ходе транзакции после подтверждения операции
     * пользователем будет вызван метод onTransactionStarted с идентификатором операции.
     * @param schedule    Массив графика платежей. Объект Map.Entry содержит поля: 1 - дата 2 - размер взноса.
     * @param totalAmount Общая сумма погашения
     * @return            true - рассрочка одобрена
     *                    false - рассрочка не одобрена, транзакция не будет начата
     */
    boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedule, double totalAmount);

    /**
     * Вызывается в случае, если не удалось сформировать график рассрочки.
     * Если метод вернул False, то считаем, что рассрочка не одобрена, и транзакция не будет начата.
     * Если метод вернул True, то идет старт транзакции. В ходе транзакции после подтверждения операции
     * пользователем будет вызван метод onTransactionStarted с идентификатором операции.
     * @param reason     Код ошибки (PaymentError)
     * @param message    Сообщение об ошибке (в основном отладочное)
     * @param returnCode Адаптерный или транзакционный код ошибки
     * @return           true - подтверждение рассрочки
     *                   false - рассрочка не одобрена, транзакция не будет начата
     */
    boolean onScheduleCreationFailed(PaymentError reason, String message, int returnCode);

    /**
     * Вызывается при превышении времени ожидания отмены транзакции
     */
    boolean onCancellationTimeout();

    /**
     * Вызывается, когда требуется ввод PIN-кода
     */
    void onPinRequest();

    /**
     * Вызывается, когда хост эквайрера подтвердил прием PIN-кода (но при этом результат проведения транзакции еще неизвестен).
     */
    void onPinEntered();

    /**
     * Вызывается в ходе обновления ПО считывателей. Информирует о текущем прогрессе обновления
     * @param currentProgress Текущий прогресс по закачке пакета обновлений с сервера
     *                        (значение от 0 до 1, где 1 означает 100% обновление)
     */
    void onAutoConfigUpdate(double currentProgress);

    /**
     * Вызывается по завершении обновления ПО считывателя
     * @param status true - обновление выполнено успешно
     * @param reason Если status = false, то reason будет содержать строку с причиной
     *               (ошибкой), по которой не удалось загрузить обновление на устройство - по
     *               возможности стоит ее отобразить
     * @param needsRestart Требуется перезагрузка телефона/планшета
     */
    void onAutoConfigFinished(boolean status, String reason, boolean needsRestart);

    /**
     * Вызывается при получении от считывателя события о текущем заряде батареи.
     * @param charge Заряд батареи в процентах
     */
    void onBatteryState(double charge);

    /**
     * Предлагает пользователю выбор способа ввода данных
     * @param availableTypes список поддерживаемых способов ввода
     */
    PaymentInputType onSelectInputType(List<PaymentInputType> availableTypes);

    /**
     * Вызывается в ходе транзакции, когда от считывателя пришло событие, требующее от приложения
     * ввода данных карты, а в настройках задан ручной ввод данных карты.
     */
    void onSwitchedToCNP();

    /**
     * Вызывается при поиске метки по технологии Mifare
     * @param result Словарь параметров:
     *               key                             value
     *               SUCCESS                         true / false
     *               IC_MIFARE_DATA_RESPONSE_LIST    List<MifareData>
     *               MESSAGE                         Объяснение
     */
    void onSearchMifareCard(Hashtable<String, String> result);

    /**
     * @param success true - успешно авторизован выбранный сектор, false - ошибка
     */
    void onVerifyMifareCard(boolean success);

    /**
     * @param success true - успешно записался выбранный блок, false - ошибка
     */
    void onWriteMifareCard(boolean success);

    /**
     * @param result Словарь параметров:
     *               key                             value
     *               SUCCESS                         true / false
     *               IC_MIFARE_DATA_RESPONSE_LIST    List<MifareData>
     *               MESSAGE                         Объяснение
     */
    void onReadMifareCard(Hashtable<String, String> result);

    /**
     * 数据块加减值
     * @param result Словарь параметров:
     *               key                             value
     *               SUCCESS                         true / false
     *               MESSAGE                         Объяснение
     */
    void onOperateMifareCard(Hashtable<String, String> result);

    /**
     * @param apduResponse ответ с ридера
     */
    void onTransferMifareData(String apduResponse);

    /**
     * @param success true - закончена транзакция, false - ошибка
     */
    void onFinishMifareCard(boolean success);

    /**
     * NFC power on
     * @param succeeded true - success; false - cancel
     */
    void onReturnPowerOnNFCResult(boolean succeeded);

    /**
     * NFC APDU
     * @param succeeded true - success; false - cancel
     * @param apdu answer
     * @param length answer length
     */
    void onReturnNFCApduResult(boolean succeeded, String apdu, int length);

    /**
     * NFC power off
     * @param succeeded true - success; false - cancel
     */
    void onReturnPowerOffNFCResult(boolean succeeded);
}
