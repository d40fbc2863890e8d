package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Результат выполнения платежной операции
 *
 */

public final class PaymentResultContext implements Serializable {

    /**
     * Keep this fixed so that instances serialized earlier can still be read. Change it only when
     * the serialized fields change incompatibly.
     */
    private static final long serialVersionUID = 610843875195884412L;

    private String tranId;
    private String deferredData;
    private TransactionItem transactionItem;
    private ScheduleItem scheduleItem;
    private LinkedCard attachedCard;
    private boolean requiresSignature;
    private String terminalName;
    private HashMap<String, String> emvData;
    private String cardHash;

    /**
     * Идентификатор транзакции
     * @return String
     */
    public String getTranId() {
        // Once a transaction item is set, its ID takes precedence over the one from setTranId.
        return transactionItem == null ? tranId : transactionItem.getID();
    }

    /**
     * Блок данных, сохраняемый SDK во время обработки отложенного платежа
     * @return String
     */
    public String getDeferredData() {
        return deferredData;
    }

    /**
     * Returns this so that package setters can be chained.
     */
    PaymentResultContext setDeferredData(String deferredData) {
        this.deferredData = deferredData;
        return this;
    }

    PaymentResultContext setTranId(String tranId) {
        this.tranId = tranId;
        return this;
    }

    /**
     * Вспомогательный класс САМ-а, содержащий данные о проведенном платеже
     * @return ibox.pro.sdk.external.entities.TransactionItem
     */
    public TransactionItem getTransactionItem() {
        return transactionItem;
    }

    /**
     * Setting an item also copies the signature flag, terminal name and EMV data from it, plus the
     * card hash when there is a card. Passing null clears only the item and leaves those copied
     * fields as they were. getTranId then falls back to tranId.
     */
    void setTransactionItem(TransactionItem transactionItem) {
        this.transactionItem = transactionItem;
        if (transactionItem != null) {
            setRequiresSignature(transactionItem.getSignatureRequired());
            setTerminalName(transactionItem.getTerminalName());
            setEmvData(transactionItem.getEMVData());

            // Without a card in the item, any earlier card hash is kept.
            if (transactionItem.getCard() != null)
                setCardHash(transactionItem.getCard().getPanHash());
        }
    }

    /**
     * Объект САМ-а, представляющий данные об отложенном платеже
     * @return ibox.pro.sdk.external.entities.ScheduleItem
     */
    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    void setScheduleItem(ScheduleItem scheduleItem) {
        this.scheduleItem = scheduleItem;
    }

    /**
     * Признак необходимости получения подписи клиента
     * @return boolean
     */
    public boolean isRequiresSignature() {
        return requiresSignature;
    }

    void setRequiresSignature(boolean requiresSignature) {
        this.requiresSignature = requiresSignature;
    }

    /**
     * Имя терминального модуля, через который был проведен платеж
     * @return String
     */
    public String getTerminalName() {
        return terminalName;
    }

    void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    /**
     * Набор данных EMV-транзакции, если таковая была проведена
     * @return java.util.HashMap<java.lang.String, java.lang.String>
     */
    public HashMap<String, String> getEmvData() {
        return emvData;
    }

    void setEmvData(HashMap<String, String> emvData) {
        this.emvData = emvData;
    }

    /**
     * Привязанная карта, данные которой получены в ходе проведения платежа
     * @return ibox.pro.sdk.external.entities.LinkedCard
     */
    public LinkedCard getAttachedCard() {
        return attachedCard;
    }

    public void setAttachedCard(LinkedCard attachedCard) {
        this.attachedCard = attachedCard;
    }

    public String getCardHash() {
        return cardHash;
    }

    PaymentResultContext setCardHash(String cardHash) {
        this.cardHash = cardHash;
        return this;
    }

}
