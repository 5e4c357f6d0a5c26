/*
 * Assembles protocol frames from a byte stream with a one-byte-at-a-time state machine: a start
 * byte, a command code, a 16-byte device id, a two-byte length, the payload and a two-byte CRC16.
 * parse feeds bytes to parseByte, and each time a frame reaches EXECUTE it checks the CRC,
 * decrypts the payload through the session's device when that applies, hands the frame to the
 * session's dispatchPacket and resets. State persists between parse calls for TCP but is reset at
 * the end of each call for UDP. A volatile busy flag marks a running parse, which waitForIdle
 * spins on. The logger comes from TcsManager, so TcsManager.start must run before any parser is
 * built.
 */
package app.core;

import java.util.Timer;

public class PacketParser {

    private enum ParseState {
        START, /// start byte
        CODE, /// code
        DEVICE_ID, /// device id
        LENGTH, /// length
        DATA, /// payload
        CRC, /// CRC16
        EXECUTE /// ready to execute
    }

    public enum TransportType{
        UDPv4,
        UDPv6,
        TCP
    }

    /**
     * In START every other byte is skipped and restarts the CRC.
     */
    private final byte startByte = (byte)0x88;

    /**
     * Created at the first start byte of a frame and cancelled and cleared by reset, so each frame
     * gets a fresh Timer.
     */
    private Timer timer = null;

    private ParseState state;
    /**
     * Position within the current multi-byte field (device id, length, payload, CRC); set back to
     * 0 whenever the state moves on.
     */
    private int index;

    private TcsProtocol.Command command;

    private byte[] deviceId;

    private int length;
    private byte[] data;

    private short receivedCrc;
    /**
     * CRC16 running from the seed 0xFFFF over start byte, code, device id, length and payload;
     * parse compares it with receivedCrc.
     */
    private int computedCrc = 0xFFFF;
    private TransportType transport; /// transport type

    /**
     * volatile so the spinning loop in waitForIdle sees the write made by the thread running
     * parse.
     */
    private volatile boolean busy = false;

    /**
     * Shared by all parsers and raised by one per construction, giving each parser a sequence
     * number for its log lines.
     */
    static int parserCount = 0;
    private int parserId = 0;

    private TcsProtocol session = null;
    private Logger logger = null;

    /**
     * With no logger set in TcsManager, the reset called here throws NullPointerException.
     */
    public PacketParser(TcsProtocol session, TransportType transportType) {
        logger = TcsManager.getLogger();
        this.session = session;
        this.transport = transportType;
        parserId = ++parserCount;
        initialize();
    }

    /**
     * Returns to hunting for a start byte with the CRC seed and a new 16-byte device id array, so
     * an array already passed to dispatchPacket is never overwritten by the next frame.
     */
    private void reset()
    {
        index = 0;
        state = ParseState.START;
        deviceId = new byte[16];
        length = 0;
        data = null;
        receivedCrc = 0;
        computedCrc = 0xFFFF;
        logger.log(Logger.LogLevel.LOG_INFO, "TCS_PARSER", "CLEARED.");

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void initialize()
    {
        reset();
    }

    /**
     * Returns -1 only when the code byte names no known command and 0 otherwise; the two CRC bytes
     * themselves are kept out of computedCrc.
     */
    private int parseByte(byte value) {
        // compute crc
        if((state!=ParseState.CRC)) {
            // Updated before the switch so that the start byte is included. Bytes seen while
            // hunting for a start byte reset the CRC in the START case, keeping noise out.
            computedCrc = TcsProtocol.crc16Update(computedCrc, value);
        }

        switch(state) {
            case START:
                // Both sides are signed bytes, so 0x88 matches as -120 without masking.
                if(value == startByte) {
                    state = ParseState.CODE; // get packet type
                    logger.log(Logger.LogLevel.LOG_INFO, "TCS_PARSER", "Start byte.");

                    // Create the receive timer on the first start byte
                    if (timer == null) {
                        timer = new Timer();
                    }
                } else {
                    computedCrc = 0xFFFF;
                }
                break;

            case CODE:
                command = session.commandOf(value);
                logger.log(Logger.LogLevel.LOG_INFO, "TCS_PARSER", "Packet code " + command);
                state = ParseState.DEVICE_ID;
                // State has already moved to DEVICE_ID, but parse resets on -1, so the rest of the
                // bad frame is scanned as noise until the next start byte.
                if(command==null) {
                    return -1;
                }
                break;

            case DEVICE_ID:
                deviceId[index++] = value;
                if(index>=16) {
                    index = 0;
                    state = ParseState.LENGTH;
                    logger.log(Logger.LogLevel.LOG_INFO, "TCS_PARSER", "Device ID.");
                }
                break;

            case LENGTH:
                if (index == 0) {
                    // Little-endian, low byte first, masked to avoid sign extension: bytes 0x10
                    // then 0x01 give 0x0110 = 272, and lengths range from 0 to 65535.
                    length = value & 0xff;
                    index++;
                } else if (index == 1) {
                    length |= ((value & 0xff) << 8);

                    // Allocated even for length 0, so a frame with no payload dispatches an empty
                    // array.
                    data = new byte[length];
                    index = 0;
                    // A packet without payload continues with its CRC
                    state = length == 0 ? ParseState.CRC : ParseState.DATA;
                    logger.log(Logger.LogLevel.LOG_INFO, "TCS_PARSER", "Packet length: " + length);
                }
                break;

            case DATA:
                // Only reached with length at least 1, so the array has room for every byte
                // counted here.
                data[index++] = value;
                if(index>=length) {
                    state = ParseState.CRC;
                    index = 0;
                    logger.log(Logger.LogLevel.LOG_INFO, "TCS_PARSER", "Packet data.");
                }
                break;

            case CRC:
                if (index == 0) {
                    // The CRC is also low byte first.
                    receivedCrc = (short)(value & 0xff);
                    index++;
                } else if (index == 1) {
                    // The short cast drops the sign-extended upper bits of value << 8, so 0x34
                    // then 0x12 gives 0x1234.
                    receivedCrc = (short)((short)(value << 8) | receivedCrc);
                    state = ParseState.EXECUTE;
                    index = 0;
                    logger.log(Logger.LogLevel.LOG_INFO, "TCS_PARSER", "CRC: " + Integer.toHexString(receivedCrc));
                }
                break;
        }

        return 0;
    }

    /**
     * One call may complete several frames; each is handled and the parser reset as soon as its
     * last CRC byte arrives.
     */
    public void parse(byte[] inputData, int count) {

        // Overlapping calls are only logged, not blocked.
        if(busy) {
            logger.log(Logger.LogLevel.LOG_ERROR,"TCS_PARSER", "Parser " + parserId + "/" + parserCount + " from other thread!!!");
        }
        busy = true;
        logger.log(Logger.LogLevel.LOG_WARNING,"TCS_PARSER", "Parser " + parserId + "/" + parserCount + " start...");

        for(int i=0; i<count; i++) {

            int parseResult = parseByte(inputData[i]);
            if(parseResult < 0) {
                logger.log(Logger.LogLevel.LOG_WARNING,"TCS_PARSER", "Error in parser. Cleared.");
                // After the reset, state is START, so the EXECUTE check below does nothing for
                // this byte.
                reset();
            }

            if (state == ParseState.EXECUTE) {
                // Do the CRC check
                if ((receivedCrc & 0xFFFF) != computedCrc) {
                    logger.log(Logger.LogLevel.LOG_INFO,"TCS_PARSER", "CRC error (" + Integer.toHexString(receivedCrc) + " != " + Integer.toHexString(computedCrc) + ").");
                } else {
                    logger.log(Logger.LogLevel.LOG_INFO,"TCS_PARSER", "Execute type " + command);
                    if (session != null && command != null) {
                        byte[] tempdata = data;

                        // Process the datagram

                        // decrypt if possible and needed
                        if(command != TcsProtocol.Command.DISCOVER) {
                            if (session != null && session.getDevice() != null
                                    && session.getDevice().isVersionSupported()) {
                                if(data != null && length > 0) {
                                    tempdata = session.getDevice().decrypt(tempdata);
                                    // A failed decrypt reports TCS_ERR_SEC, and the null result
                                    // keeps the frame from being dispatched.
                                    if(tempdata==null) {
                                        session.notifyError(command, ErrorHandler.ErrorCode.TCS_ERR_SEC);
                                    }
                                }
                            }
                        }

                        if(tempdata!=null) {
                            // For raw payloads tempdata.length equals length; for decrypted ones
                            // it is the size decrypt returned.
                            session.dispatchPacket(command, deviceId, tempdata, tempdata.length);
                        }

                    }
                }

                reset();
            }
        }

        // Each UDP datagram is handled on its own, so a partial frame is dropped; over TCP it is
        // kept so a frame split across reads continues in the next call.
        if(transport==TransportType.UDPv4 || transport == TransportType.UDPv6) {
            reset();
        }

        busy = false;
        logger.log(Logger.LogLevel.LOG_WARNING,"TCS_PARSER", "Parser " + parserId + "/" + parserCount + " end...");
    }

    /**
     * Busy-waits without sleeping until the running parse clears busy, and returns at once when
     * none is running.
     */
    public void waitForIdle() {
        while(busy);
    }

}
