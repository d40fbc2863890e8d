package ibox.pro.sdk.external.hardware.reader;

/**
 * Настройки читающего устройства (ТТК, внешнее приложение)
 */
public interface ISettings {
}
