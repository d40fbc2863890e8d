package ibox.pro.sdk.external.hardware.reader.ttk;

/**
 * Package-private, so these constants are reachable only from classes in this package.
 */
class Consts {
    /**
     * 3 * 60 * 1000 = 180000 ms, which is three minutes.
     */
    public static final long OPERATION_TIMEOUT = 3 * 60 * 1000L; // in ms

    public static class Connection {
        public static final String ADDRESS = "/tmp/ttk";
        public static final int PORT = 62501;
        /**
         * 15 * 1000 = 15000, twelve times shorter than OPERATION_TIMEOUT.
         */
        public static final int TIMEOUT = 15 * 1000;
        public static final int BYTE_TIMEOUT = 50;
    }

    public static class Communication {
        public static class Request {
            public static class Header {
                // header - 0x96F2 or 0x96F3
                public static final String TTK2 = "96F2";
                public static final String TTK3 = "96F3";
            }

            public static class Tag {
                /**
                 * Many response tags are the matching request tag with 0x80 added: MESSAGE_ID 0x01
                 * to 0x81, ECR_NUM 0x02 to 0x82, PAN 0x09 to 0x89, RRN 0x18 to 0x98. CURRENCY
                 * (0x1B to 0xC1) and LOCAL_TIME (0x1E to 0xCE) do not follow this rule, so never
                 * derive a tag by arithmetic.
                 */
                public static final int MESSAGE_ID = 0x0001; // [2..16]  The unique message identifier
                public static final int ECR_NUM = 0x0002; // [1..16] POS-terminal's identifier in host-reader session
                public static final int ERN = 0x0003; // [6]     Original receipt number (earlier made operations)
                public static final int TRAN_AMOUNT = 0x0004; // [1..12] Amount of payment in coins (Before "." - Coin, after - 1/100 coin)
                public static final int TRAN_MODE = 0x0008; // [1] 1- Sale 2 - Authorization 3 - Credit
                public static final int PAN = 0x0009; // [13..25] Bank cards PAN
                public static final int INVOICE_NUM = 0x000B; // [1..6] Transaction unique identifier
                public static final int AUTHORIZATION_ID = 0x000C; // [1..6] Authorization ID
                public static final int ORDER_DETAILS = 0x000D; // [1..7] Order details
                public static final int COMMODITY_CODE = 0x000E; // [1..20] Data object to insert some product information
                public static final int RRN = 0x0018; // [12] 12 digits length
                public static final int SRV_SUBFUNC = 0x001A; // [1..4] Service subfunction
                public static final int CURRENCY = 0x001B; // [1..3] 3 digits currency ISO 4217
                public static final int LANG = 0x001C; // [8] Language of display messages string in UTF-8 (POSIX encoding, UTF-8): 	for example:  -Arabic - ar_IN,   - English - en, 	- Spanish - es, 	- French - fr-FR, 	- Italian - it, 	- Portuguese - pt-BR, 	- Russian - ru, 	- Simplified Chinese - zh-CN
                public static final int READER_CMD = 0x001D; // [1..2] Command number of reader

                public static final int LOCAL_TIME = 0x001E; // [10] local Time from MPos Device "yyyyMMddHHmm"

                /**
                 * These two-byte tags are byte arrays, not ints like the tags above, so lookup
                 * code must compare bytes for them and int values for the others.
                 */
                public static final byte[] INPUT_CODE = {0x1F, 0x00}; // [1..4] User input for example PIN-code
                public static final byte[] INPUT_DATA = {0x1F, 0x01}; // [1..200] User input data

                /**
                 * Two-byte tags kept as ints. Unlike INPUT_CODE and INPUT_DATA, they are not byte
                 * arrays.
                 */
                public static final int AUTHORISATION  = 0x5F00;
                public static final int EXT_ID  = 0x5F01;
                public static final int EXT_TRAN_DATA  = 0x5F02;
            }
        }

        public static class Response {
            public static class Header {
                // header - 0x97F2 or 0x97F3
                public static final String TTK2 = "97F2";
                public static final String TTK3 = "97F3";
            }

            public static class Error {
                /**
                 * Four characters, while every other code here is two letters, so a check for
                 * success must compare against this exact form.
                 */
                public static final String NO_ERROR = "3030";

                public static final String INVALID_ERN_NUM = "B4"; // Invalid receipt number
                public static final String JOURNAL_SYNCH_REQUIRED = "BB"; // Journal synchronization required
                public static final String INVALID_MESSAGE = "FE"; // Invalid message
                public static final String SETTLEMENT_REQUIRED = "JF"; // Settlement required
                public static final String FAILED_TO_FIND_TRANSACTION = "NF"; // Failed to find transaction
                public static final String UNAVAILABLE = "UN"; // Unavailable
                public static final String UPDATE_REQUIRED = "UP"; // Software update required
                public static final String COMMON = "ER"; // Common error

            }

            public static class Tag {
                public static final int MESSAGE_ID = 0x0081; // [2..16]  The unique message identifier
                /**
                 * Two characters, which fits the two-letter codes in Error.
                 */
                public static final int ERROR_CODE = 0x009B; // [2] The error message code
                public static final int ERROR_CODE_EXT = 0x5F5B; // [2] The extended error message code
                public static final int ERROR_MESSAGE = 0x00A0; // [1..1024] The error message description
                public static final int ECR_NUM = 0x0082; // [1..16] POS-terminal's identifier in host-reader session
                public static final int ERN = 0x0083; // [6]  	Original receipt number (earlier made operations)
                // Multicurrency support:
                public static final int TRAN_AMOUNT = 0x0084; // [1..12]  	Amount of payment in coins (Before "." - Coin, after - 1/100 coin)
                public static final int CURRENCY = 0x00C1; // [1..3]  	3 digits currency ISO 4217
                /**
                 * A value of 2 puts the amount in hundredths, matching the "1/100 coin" split of
                 * TRAN_AMOUNT. A value of 0 means whole units.
                 */
                public static final int DECIMALS = 0x00C2; // [1] e.g. 2 means 1/100, 0 - integer values currency

                public static final int PAN = 0x0089; // [13..25] Bank cards PAN (Primary QR code data)
                public static final int INVOICE_NUM = 0x008B; // [1..6]  	Transaction unique identifier
                public static final int AUTHORIZATION_ID = 0x008C; // [1..6] Authorization ID
                public static final int DATE = 0x008D; // [4] Date of request "DDMM" 2 or 4 bytes
                public static final int TIME = 0x008E; // [2..6]  	Time of request, 2-4 bytes "HHMM"/"HHMMSS"
                public static final int ISSUER_NAME = 0x008F; // [1..12]  	Issuer Name
                public static final int MERCHANT_ID = 0x0090; // [1..15]  	Merchant Identification
                public static final int INPUT_TYPE = 0x0092; // [1] Input type:          - 01 magnetic stripe card;          - 21 contact chip cards (e.g. EMVchip);          - 22 contactless chip cards(e.g. PayPass or PayWave EMV with PIN verification);          - 4C – logical data;          - 4D mobile telephones;
                public static final int CONDITION_CODE = 0x0093; // [1..12] ISO9995 condition code (for BCD codes – ASCII presentation)
                public static final int VERIFICATION_METHOD = 0x0094; // [1] Card verification Method:          - 00 w\o CVM (e.g. plain PayPass);          - 01 signature (PayWave);          - 11 online PIN (ARQC);          - 51 CV2          - Mastercard method;          - 71 CV2 - Visa method;          - 21 PayPass EMV – ARQC
                public static final int TVR = 0x0095; // [1..5]
                public static final int RRN = 0x0098; // [12] 12 digits length
                public static final int BATCH_NUM = 0x0099; // [1..6] Daily batch number at bank host
                public static final int TERMINAL_ID = 0x009D; // [1..10] Attached POS-terminal identifier
                public static final int RECEIPT_PDS = 0x009E; // [1..50]  Private Storage Description, to describe data which locate in following in 9F 0E Tag
                public static final int APPROVE = 0x00A1; // [1..999]    Decision approved
                public static final int CASHBACK = 0x00A2; // [1..12]    Cashback in coins (Before "." - Coin, after - 1/100 coin)
                public static final int EMV_APP_TITLE = 0x0050; // [1..16]    Track 2 code (decoded data from magnetic stripe) Contain application of payment system

                public static final int LOCAL_TIME = 0x00CE; //[10] local Time from MPos Device "yyyyMMddHHmm"

                /**
                 * RECEIPT_PDS (0x9E) describes the data carried under this tag.
                 */
                public static final byte[] RECEIPT_PDS_2 = {(byte) 0x9F, (byte) 0x0E}; // [1..256] Private Storage Description
                public static final byte[] EMV_APP_ID = {(byte) 0x9F, (byte) 0x06}; // [5..16]    EMV-application id
                public static final byte[] TRAN_CERTIFICATE = {(byte) 0x9F, (byte) 0x26}; // [16]           	Cryptogram calculation

                /**
                 * Shares its name with the int constant NEXT_STATUS_TIMEOUT below. That one is the
                 * 30-second value, and this one is the tag.
                 */
                public static final byte[] NEXT_STATUS_TIMEOUT = {0x1F, 0x7c}; // If host not send new request command to device after 30 seconds, return  = "ER", error code = 30, error message = "Timeout"

                /**
                 * The dialog tags run in sequence from 1F 72 to 1F 7B, and 1F 7C is taken by
                 * NEXT_STATUS_TIMEOUT. A new tag must not reuse any of these.
                 */
                public static final byte[] DLG_INPUT_W_ID = {0x1F, 0x72};
                public static final byte[] DLG_INPUT_MIN_L = {0x1F, 0x73};
                public static final byte[] DLG_INPUT_MAX_L = {0x1F, 0x74};
                public static final byte[] DLG_INPUT_FORMAT = {0x1F, 0x75};
                public static final byte[] DLG_INPUT_CAPTION = {0x1F, 0x76};
                public static final byte[] DLG_INPUT_TEXT = {0x1F, 0x77};
                public static final byte[] DLG_INPUT_DEFAULT = {0x1F, 0x78};
                public static final byte[] DLG_INPUT_CURRENCY = {0x1F, 0x79};
                public static final byte[] DLG_INPUT_DECIMAL = {0x1F, 0x7A};
                public static final byte[] DLG_INPUT_ITEMS = {0x1F, 0x7B};
            }

            /**
             * In seconds, as the tag comment says, while the timeouts in Consts are written in
             * milliseconds. Convert before comparing them.
             */
            public static final int NEXT_STATUS_TIMEOUT = 30;
        }
    }
}
