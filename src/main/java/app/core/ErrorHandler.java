package app.core;

/**
 * @brief Error handler and interpreter.
 */
public class ErrorHandler {

    /**
     * @brief Error handler listener.
     */
    public interface ErrorListener{
    }

    /**
     * @brief Error codes.
     */
    public enum ErrorCode
    {
        /**
         * Each code is the numeric value carried as one byte by getCode().
         */
        TCS_OK(0),                          ///< All OK.

        TCS_ERR_MULTI(1),                   ///< Multiple use iteration.

        TCS_ERR_NOMEM(2),                   ///< No free memory to use.
        TCS_ERR_NOBUF(3),                   ///< No memory to hold buffer.
        TCS_ERR_NOENTRY(4),                 ///< No such entry.
        TCS_ERR_NO_PERM(5),                 ///< Action not allowed.

        TCS_ERR_TIMER_FAIL(6),              ///< Timer setup failed.
        TCS_ERR_WAIT_FOR_BUFFER(7),         ///< Waiting for buffer.

        TCS_ERR_IP_NET(8),                  ///< Network failed.
        TCS_ERR_IP_SOCKET(9),               ///< Socket failed.
        TCS_ERR_IP_SOCKET_BIND(10),         ///< Socket bind failed.
        TCS_ERR_IP_SOCKET_LISTEN(11),       ///< Socket listen failed.
        TCS_ERR_IP_SOCKET_ACCEPT(12),       ///< Socket accept failed.
        TCS_ERR_IP_SOCKET_SEND(13),         ///< Socket send failed.
        TCS_ERR_IP_SOCKET_RECEIVE(14),      ///< Socket receive failed.

        TCS_ERR_IP_MULTICAST4(15),          ///< IPv4 multicast join failed.
        TCS_ERR_IP_MULTICAST6(16),          ///< IPv6 multicast join failed.
        TCS_ERR_NO_FREE_SESSION(17),        ///< No free session available.
        TCS_ERR_IP_DHCP_INIT(18),           ///< DHCP failed

        TCS_ERR_CMD_NOT_FOUND(19),          ///< Command not found.
        TCS_ERR_CMD_BAD_LENGTH(20),         ///< Bad packet length.
        TCS_ERR_CMD_BAD_TRANSMIT_TYPE(21),  ///< Bad transmit type.
        TCS_ERR_CRC(22),                    ///< Bad CRC.

        TCS_ERR_DEVICE_EXISTS(23),               ///< Device already exists.
        TCS_ERR_BAD_DEVICE(24),                  ///< Invalid device ID provided.
        TCS_ERR_DEVICE_NULL(25),                 ///< Device is empty.
        TCS_ERR_DEVICE_UNKNOWN(26),              ///< Unknown device.
        TCS_ERR_DEVICES_MAX(27),                 ///< Maximum devices reached.
        TCS_ERR_DEVICE_PASSWD(28),               ///< Password mismatch.
        TCS_ERR_DEVICE_BAD_PROTOCOL_VERSION(29), ///< Protocol version mismatch.

        TCS_ERR_TRAIN_UNKNOWN(30),               ///< Unknown train.
        TCS_ERR_TRAIN_MAX(31),                   ///< Max number of trains reached.
        TCS_ERR_TRAIN_ADDRESS(32),               ///< Bad train address.
        TCS_ERR_TRAIN_NAME(33),                  ///< Bad train name.
        TCS_ERR_TRAIN_EXIST(34),                 ///< Train already exists.
        TCS_ERR_TRAIN_CONNECTED(35),             ///< Train connected to controller. Cannot remove.

        TCS_ERR_ACC_UNKNOWN(36),                 ///< Unknown accessory
        TCS_ERR_ACC_MAX(37),                     ///< Maximum number of accessories reached.
        TCS_ERR_ACC_NAME(38),                    ///< Bad accessory name.
        TCS_ERR_ACC_EXIST(39),                   ///< Accessory already exists.

        TCS_ERR_BAD_SW(40),                      ///< Bad switch code.

        TCS_ERR_SDCARD_INIT(41),                 ///< SD-card init failed.
        TCS_ERR_SDCARD_MOUNT(42),                ///< SD-card mount failed.
        TCS_ERR_SDCARD_NOT_PRESENT(43),          ///< SD-card not present.
        TCS_ERR_SDCARD_OPEN(44),                 ///< SD-card opening failed.
        TCS_ERR_SDCARD_WRITE(45),                ///< SD-card write failed.
        TCS_ERR_SDCARD_READ(46),                 ///< SD-card read failed.
        TCS_ERR_SDCARD_DELETE(47),               ///< SD-card delete failed.
        TCS_ERR_SDCARD_NEWDIR(48),               ///< SD-card make dir failed.
        TCS_ERR_SDCARD_DIR_OPEN(49),             ///< SD-card dir opening failed.
        TCS_ERR_SDCARD_CLOSE(50),                ///< SD-card close failed.

        TCS_ERR_FS_NO_DIR(51),                   ///< SD-card no dir.

        TCS_ERR_DCC_FTM(52),                     ///< DCC FTM failed.
        TCS_ERR_DCC_DMA(53),                     ///< DCC DMA failed.
        TCS_ERR_DCC_BUFFER(54),                  ///< DCC buffer overflowed.
        TCS_ERR_TRAIN_SPEED(55),                 ///< Bad train speed.

        TCS_ERR_FLASH_INIT(56),                  ///< Flash init failed.
        TCS_ERR_FLASH_WRITE(57),                 ///< Flash write failed.
        TCS_ERR_FWUPDATE_BAD_LENGTH(58),         ///< Bad firmware length.
        TCS_ERR_FWUPDATE_CRC(59),                ///< Bad firmware data CRC
        TCS_ERR_FLASH_SWAP(60),                  ///< Flash swap failed.
        TCS_ERR_FLASH_SWAP_INIT(61),             ///< Flash swap init failed.

        TCS_ERR_RS485_INIT(62),                  ///< RS-485 init failed.
        TCS_ERR_RS485_READ(63),                  ///< RS-485 read failed.
        TCS_ERR_RS485_WRITE(64),                 ///< RS-485 write failed.
        TCS_ERR_RS485_BUSY(65),                  ///< RS-485 bus busy.

        TCS_ERR_XPRESSNET(66),                   ///< XpressNet error.
        TCS_ERR_XPRESSNET_CRC(67),               ///< XpressNet CRC.
        TCS_ERR_XPRESSNET_BAD_PACKET_TYPE(68),   ///< Bad XpressNet packet type.

        /**
         * Code 69 is unused, as are 77-79, 81-84, 87-89, 92-249, 251 and 252. ordinal() therefore
         * differs from the code and cannot stand in for it.
         */
        TCS_ERR_CFG_BAD_LINE(70),                ///< Bad configuration.
        TCS_ERR_CFG_LINE_COMMENT(71),            ///< Bad comment.
        TCS_ERR_CFG_LOAD_FAILED(72),             ///< Load failed.
        TCS_ERR_CFG_LOAD_BAD_TYPE(73),           ///< Bad load type.

        TCS_ERR_LOCKED(74),                      ///< DATA locked to use.
        TCS_ERR_WAIT(75),                        ///< Waiting.
        TCS_ERR_TIMEOUT(76),                     ///< Timed out.

        TCS_ERR_DCC_POWER_BAD_VOLTAGE(80),       ///< DCC power voltage problem.

        TCS_ERR_I2C(85),                         ///< I2C problem.
        TCS_ERR_NFC(86),                         ///< NFC problem.

        TCS_ERR_DEVICE_PENDING(90),              ///< Connection procedure in progress.
        TCS_ERR_DEVICE_DISCONNECTED(91),         ///< Controller disconnected.

        TCS_ERR_WIFI(250),                       ///< Wi-Fi problem occurred.

        TCS_ERR_SEC(253),                        ///< Security problem occurred.
        TCS_ERR_NOTSUPP(254),                    ///< Action not supported.
        TCS_ERR_FAIL(255);                       ///< Generic error.

        private int code;

        ErrorCode(int code) {
            this.code = code;
        }

        /**
         * The narrowing cast makes codes above 127 negative: 250 gives -6 and 255 gives -1. Mask
         * with 0xff before comparing them as ints.
         */
        public byte getCode() {
            return (byte) code;
        }
    }

    /**
     * Stays null until setListener is called. A later call replaces the previous listener, and
     * null is accepted.
     */
    private ErrorListener listener = null;

    public ErrorHandler() {

    }

    public void setListener(ErrorListener listener) {
        this.listener = listener;
    }

}
