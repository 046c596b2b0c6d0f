/*
 * Bridges framed requests, arriving as byte arrays, to an outgoing TCP socket and to local files,
 * and reports outcomes as event frames written to the shared Connection. handleMessage checks the
 * 'X' marker, a four-letter Kind and a one-letter Op. It then either writes DATA payloads to a
 * stream in openFiles or hands the command to the SocketWorker thread through volatile fields,
 * spinning until the worker clears hasPending. The worker owns the socket: it connects and
 * disconnects, buffers outbound data until a P or E command, and wraps bytes read from the socket
 * in data frames. Frames built here start with the static 12-byte HEADER copied in the
 * constructor.
 */
package ru.seltano.mm.logic;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import ru.seltano.app.net.Connection;
import ru.seltano.app.net.SocketConnection;

public class ProtocolHandler {
    /**
     * Shared by all instances: each constructor overwrites it, so frames built after that carry
     * the header passed to the most recent constructor.
     */
    static byte[] HEADER = new byte[12];
    static Charset CHARSET = Charset.forName("windows-1251");
    /**
     * Indexed by errorCode or by the error index passed to buildEventFrame. Every text is ASCII,
     * so its byte length in CHARSET equals its character length, which the frame sizing relies on.
     */
    static String [] ERROR_MESSAGES = {"OK", "Bad alloc in new", "Can not create",
                "No init", "Handle is absent", "Error in ST::Put",
                "Not parsed", "Unfamiliar request - not processed", "SSL files is absent",
                "Another error"};

    Kind requestType;
    Kind defaultType;
    Op command;
    Op lastCommand;
    byte[] rawMessage;
    byte[] response;
    /**
     * Index into ERROR_MESSAGES for the current request: 6 for a missing 'X' or unknown Op, 7 for
     * an unknown or refused Kind, 5 for a failed file write. It is reset to 0 at the start of
     * handleMessage.
     */
    int errorCode = 0;

    /**
     * Append streams keyed by the handle openFile hands out; a DATA request whose handle is a key
     * here is written to the file instead of going to the socket.
     */
    Map<Integer, FileOutputStream> openFiles;
    SocketWorker worker;

    /**
     * headerInfo must hold at least 12 bytes. The worker thread starts at once and runs until
     * stopWorker.
     */
    public ProtocolHandler(Connection transport, byte[] headerInfo) {
        System.arraycopy(headerInfo, 0, HEADER, 0, HEADER.length);
        openFiles = new HashMap<>();
        worker = new SocketWorker(transport);
        worker.start();
    }

    /**
     * Builds HEADER, two hex length digits and a body. For index 0 the body is XEVNTA plus
     * fileHandle as 8 hex digits, 14 characters. Otherwise it is XEVNTN, the index as 8 hex
     * digits, ';' and the message, and fileHandle is ignored; an index past the table is clamped
     * to the last entry. Example: index 4 gives msgLength 14+16+1=31 and the text
     * "1FXEVNTN00000004;Handle is absent", so the result is 12+33=45 bytes.
     */
    static byte[] buildEventFrame(int index, int fileHandle) {
        int msgLength = 14;
        if (index > 0) {
            if (index >= ERROR_MESSAGES.length)
                index = ERROR_MESSAGES.length - 1;
            msgLength = 14 + ERROR_MESSAGES[index].length() + 1;
        }
        byte [] result = new byte[HEADER.length+msgLength+2];
        System.arraycopy(HEADER, 0, result, 0, HEADER.length);
        if (index == 0) {
            System.arraycopy(String.format("%02XXEVNTA%08X", msgLength, fileHandle).getBytes(CHARSET), 0, result, HEADER.length , msgLength+2);
        } else {
            System.arraycopy(String.format("%02XXEVNTN%08X" + ";" + "%s", msgLength, index, ERROR_MESSAGES[index]).getBytes(CHARSET), 0, result, HEADER.length , msgLength+2);
        }
        return result;
    }

    /**
     * The body is XDATAP, fileHandle as 8 hex digits and ';' (15 characters), followed by
     * dataLength bytes taken from data at position, so msgLength is dataLength+15.
     */
    static byte[] buildDataFrame(byte[] data, int position, int dataLength, int fileHandle) {
        int msgLength = dataLength + 15;
        byte [] result = new byte[HEADER.length+msgLength+2];
        System.arraycopy(HEADER, 0, result, 0, HEADER.length);
        // Below 256 the length fits two hex digits: dataLength 10 gives msgLength 25 and, for
        // handle 1, the prefix "19XDATAP00000001;", 17 bytes in all.
        if (msgLength < 256) {
            System.arraycopy(String.format("%02XXDATAP%08X" + ";", msgLength, fileHandle ).getBytes(CHARSET), 0, result, HEADER.length , msgLength-dataLength+2);
        } else {
            // long frames carry the length as two raw bytes instead of hex digits
            result[HEADER.length] = (byte) (msgLength/256);
            // Big-endian: dataLength 300 gives msgLength 315, stored as bytes 0x01 and 0x3B. The
            // worker's 16 KB read buffer keeps msgLength below 65536.
            result[HEADER.length+1] = (byte) (msgLength%256);
            System.arraycopy(String.format("XDATAP%08X" + ";", fileHandle ).getBytes(CHARSET), 0, result, HEADER.length+2 , msgLength-dataLength);
        }
        // Both branches put 17 bytes between HEADER and the data, so the data always starts at
        // HEADER.length+17.
        System.arraycopy(data, position, result, HEADER.length+msgLength-dataLength+2, dataLength);

        return result;
    }

    public byte[] getResponse() {
        return response;
    }

    /**
     * Takes the file name from byte 6 up to the first ';', or to the end when there is none, and
     * deletes that file. It returns an event frame with index 0 on success or 4 when Files.delete
     * throws. The name bytes are copied from rawMessage, so inputByte must be that same array.
     */
    byte[] deleteFile(byte [] inputByte) {
        String filename;
        int position = inputByte.length-6;
        for (int i = 6; i < inputByte.length; i++) {
            if (inputByte[i] == ';') {
                position = i - 6;
                break;
            }
        }
        byte[] nameBuffer = new byte[position];
        System.arraycopy(rawMessage, 6, nameBuffer, 0, nameBuffer.length);
        filename = new String(nameBuffer, CHARSET);

        int errorIndex = 0;
        try {
            Files.delete(Paths.get(filename));
        } catch (IOException e) {
            e.getMessage();
            errorIndex = 4;
        }
        
        return buildEventFrame(errorIndex, 0);
    }

    /**
     * Returns 1 when the request is accepted and 0 when it is refused; a refusal sends an error
     * event frame built from errorCode. Byte 0 must be 'X', bytes 1-4 name a Kind and byte 5 an
     * Op, so an accepted message has at least six bytes.
     */
    int handleMessage(byte[] msg) {
        int result = 0;
        errorCode = 0;
        rawMessage = msg;
        if (rawMessage[0] == 'X') result = 1;
        else errorCode = 6;
        if (result == 1) {
            // valueOf returns null rather than throwing, so an unknown four-letter kind becomes
            // errorCode 7 instead of an exception.
            requestType = valueOf(Kind.class, String.format("%c%c%c%c", rawMessage[1], rawMessage[2], rawMessage[3], rawMessage[4]));
            if (requestType == null || requestType == Kind.EVNT || requestType == Kind.FILE) {
                errorCode = 7;
                result = 0;
            }
        }
        if (result == 1) { 
            command = valueOf(Op.class, String.format("%c", rawMessage[5]));
            if (command == null) {
                result = 0;
                errorCode = 6;
            }
        }

        if (result == 1) {
            // The payload is address[;timeout[;...]]: "host:5555;3000" gives address host:5555 and
            // timeout 3000. Without any ';' the whole payload is the address and the timeout is
            // 1000. A non-numeric timeout makes Integer.parseInt throw out of this method.
            if (requestType == Kind.COMM && command == Op.C) {
                byte[] address = null;
                Integer commonTimeout = null;
                for (int i = 6; i < rawMessage.length; i++) {
                    if ( address == null) {
                        if (rawMessage[i] == ';') {
                            address = new byte[i - 6];
                            System.arraycopy(rawMessage, 6, address, 0, address.length);
                            continue;
                        }
                    } else {
                        if (commonTimeout == null) {
                            if (rawMessage[i] == ';') {
                                // The timeout text lies between the first and second ';'; later
                                // separators are ignored once commonTimeout is set.
                                byte[] strBuffer = new byte[i - address.length - 6 - 1];
                                System.arraycopy(rawMessage, address.length + 6 + 1, strBuffer, 0, strBuffer.length);
                                commonTimeout = Integer.parseInt(new String(strBuffer, CHARSET));
                            }
                        }
                    }
                }
                if (address == null) {
                    address = new byte[rawMessage.length-6];
                    System.arraycopy(rawMessage, 6, address, 0, rawMessage.length - 6);
                    commonTimeout = 1000;
                } else
                    if ( commonTimeout == null) {
                        // Only one ';' was found, so the timeout text runs to the end of the
                        // message.
                        byte[] strBuffer = new byte[rawMessage.length - address.length - 6 - 1];
                        System.arraycopy(rawMessage, address.length + 6 + 1, strBuffer, 0, strBuffer.length);
                        commonTimeout = Integer.parseInt(new String(strBuffer, CHARSET));
                    }
                // submit sets hasPending last. Spinning until the worker clears it keeps one
                // command in flight and lets the worker send its event frame before this method
                // returns.
                worker.submit(requestType, command, new String(address, CHARSET), null, commonTimeout);
                try {
                    while (worker.hasPending != 0) {
                        Thread.sleep(1);
                    }
                } catch (InterruptedException e) {
                    e.getMessage();
                }
            } else if (requestType == Kind.COMM && command == Op.D) {
                // The worker ignores the data for a disconnect; it closes the socket and reports
                // the previous connState.
                worker.submit(requestType, command, null, rawMessage, null);
                try {
                    while (worker.hasPending != 0) {
                        Thread.sleep(1);
                    }
                } catch (InterruptedException e) {
                    e.getMessage();
                }
            } else if (requestType == Kind.FILE) {
                byte[] toSend = null;
                if (command == Op.S) {
                    toSend = openFile(rawMessage);
                } else if (command == Op.R) {
                    toSend = deleteFile(rawMessage);
                }

                if (toSend != null) {
                    try {
                        worker.send(toSend);
                    } catch (IOException e) {
                        e.getMessage();
                        result = 0;
                    }
                }
            } else if (requestType == Kind.DATA) {
                // The handle is hex text between byte 6 and the first ';', and the data starts
                // right after it. With no ';' the handle stays -1, which openFile never hands out,
                // so the message goes to the worker.
                int fileHandle = -1;
                int preData = 0;
                for (int i = 6; i < rawMessage.length; i++) {
                    if (rawMessage[i] == ';') {
                        byte strBuffer[] = new byte[i - 6];
                        System.arraycopy(rawMessage, 6, strBuffer, 0, strBuffer.length);
                        fileHandle = Integer.parseInt(new String(strBuffer, CHARSET), 16);
                        preData = i+1;
                        break;
                    }
                }
                if (openFiles.containsKey(fileHandle)) {
                    FileOutputStream fos = openFiles.get(fileHandle);
                    try {
                        fos.write(rawMessage, preData, rawMessage.length - preData);
                        // E and P end a file: the stream is flushed, closed and its handle freed
                        // for reuse by openFile.
                        if (command == Op.E || command == Op.P) {
                            fos.flush();
                            fos.close();
                            openFiles.remove(fileHandle);
                        }
                    } catch (IOException e) {
                        e.getMessage();
                        errorCode = 5;
                    }
                } else {
                    // Handles not in openFiles, such as the socket's handle 1, go to the worker,
                    // which buffers or writes the payload after the first ';'.
                    worker.submit(requestType, command, null, rawMessage, null);
                    try {
                        while (worker.hasPending != 0) {
                            Thread.sleep(1);
                        }
                    } catch (InterruptedException e) {
                        e.getMessage();
                    }
                }
            }
        }
        if (result == 0) {
            try {
                // Error frames ignore the handle argument, so 0 is passed.
                worker.send(buildEventFrame(errorCode, 0));
            } catch (IOException e) {
                e.getMessage();
            }
        }

        return result;
    }

    /** null for a name the enum does not hold */
    static <T extends Enum<T>> T valueOf(Class<T> type, String name) {
        // Compares exact names, so matching is case-sensitive.
        for (T value : type.getEnumConstants()) {
            if (value.name().equals(name)) return value;
        }
        return null;
    }

    /**
     * Clearing running ends the worker loop after its current pass; the worker then closes the
     * socket, and join waits for that. A second call does nothing because running is already 0.
     */
    void stopWorker() {
        if (worker.running != 0) {
            worker.running = 0;
            try {
                worker.join();
            } catch (InterruptedException e) {
                e.getMessage();
            }
        }
    }

    /**
     * Opens the named file for appending and registers it under the smallest free handle from 17
     * up, which keeps file handles apart from the socket handles 0 and 1 used in frames. The
     * returned event frame carries that handle, or index 2 if the file cannot be opened.
     */
    byte[] openFile(byte[] inputByte) {
        int errorIndex = 0;
        String filename;
        int position = inputByte.length-6;
        for (int i = 6; i < inputByte.length; i++) {
            if (inputByte[i] == ';') {
                position = i - 6;
                break;
            }
        }
        byte[] nameBuffer = new byte[position];
        System.arraycopy(rawMessage, 6, nameBuffer, 0, nameBuffer.length);
        filename = new String(nameBuffer, CHARSET);
        int fHandle = 17;

        try {
            FileOutputStream fos = new FileOutputStream(filename, true);
            while (openFiles.containsKey(fHandle)) {
                fHandle ++;
            }
            openFiles.put(fHandle, fos);
        } catch (FileNotFoundException e) {
            e.getMessage();
            errorIndex = 2;
        }

        return buildEventFrame(errorIndex, fHandle);
    }

    /**
     * Owns the outgoing socket and talks to handleMessage through the volatile pending fields:
     * submit fills them and sets hasPending, and run acts on them and clears it.
     */
    public static class SocketWorker extends Thread {
        final Connection transport;
        volatile Kind pendingKind;
        volatile Op pendingCommand;
        SocketConnection socket;
        volatile String address;
        volatile byte[] pendingData;

        /**
         * Outbound bytes from DATA requests, kept until a P or E command writes them to the
         * socket. Arrays.copyOf grows it when a payload would overflow it.
         */
        byte inBuffer[] = new byte[1024*16];
        int inLength = 0;
        /**
         * Bytes read from the socket, sent on as one data frame per loop pass.
         */
        byte outBuffer[] = new byte[1024*16];
        int outLength = 0;

        /**
         * Connect timeout passed to SocketConnection.connect; it keeps the last value submitted
         * and is 10 until the first connect request.
         */
        volatile int timeout = 10;
        /**
         * Also the handle written into data frames and disconnect events: 1 while connected, 0
         * otherwise.
         */
        int connState = 0; // not connected
        volatile int running = 1;
        volatile int hasPending = 0;

        public SocketWorker(Connection transport) {
            this.transport = transport;
        }

        /**
         * Null arguments keep the previous address, data or timeout. hasPending is volatile and
         * written last, so run sees the earlier writes once it reads 1.
         */
        void submit(Kind kind, Op command, String address, byte [] data, Integer timeout) {
            pendingKind = kind;
            pendingCommand = command;
            if (address != null)
                this.address = address;
            if (data != null)
                pendingData = data;
            if (timeout != null)
                this.timeout = timeout;
            hasPending = 1;
        }

        /**
         * Synchronized so frames sent from the handler thread and from run do not interleave on
         * the transport.
         */
        synchronized void send(byte[] data) throws IOException {
            transport.write(data);
        }

        @Override
        public void run() {
            try {
                byte[] toSend;
                int available;

                // Each pass forwards waiting socket input, sleeps 1 ms only when idle, then
                // handles at most one submitted command.
                while (running != 0) {
                    if (socket != null) { // if connected
                        try {
                            if ((available = socket.available()) > 0) {
                                // Reads at most what is available and what still fits, so
                                // outBuffer is never overrun.
                                outLength += socket.read(outBuffer, outLength, Math.min(available, outBuffer.length - outLength));
                            }
                            if (outLength > 0) {
                                // connState is 1 whenever socket is set, so socket data is tagged
                                // with handle 1.
                                toSend = buildDataFrame(outBuffer, 0, outLength, connState);
                                send(toSend);
                                outLength = 0;
                            }
                        } catch (IOException e) {
                            e.getMessage();
                        }
                    }
                    if (hasPending == 0 ) {
                        Thread.sleep(1);
                    }
                    if (hasPending != 0 ) {
                        try {
                            switch (pendingKind) {
                                case COMM:
                                    toSend = null;
                                    if (pendingCommand == Op.C) {
                                        // address must be host:port. A missing port throws, which
                                        // leaves hasPending set and produces the error event
                                        // below.
                                        String [] values = address.split(":");
                                        socket = (SocketConnection) SocketConnection.connect(new InetSocketAddress(values[0], Integer.parseInt(values[1])), timeout);
                                        connState = 1; // connected
                                        // The success event carries handle 1, the handle that
                                        // later data frames use.
                                        toSend = buildEventFrame(0, 1);
                                    } else if (pendingCommand == Op.D) {
                                        if (socket != null) {
                                            socket.close();
                                        }
                                        // Reports the state before closing, so the event carries 1
                                        // after a live connection and 0 when none existed.
                                        toSend = buildEventFrame(0, connState);
                                        connState = 0; // not connected
                                        socket = null;
                                    }
                                    if (toSend != null)
                                        send(toSend);
                                    hasPending = 0;
                                    break;
                                case DATA:
                                    int i;
                                    // i stops on the first ';', so copying from i+1 skips the
                                    // header and handle text.
                                    for (i = 0; i < pendingData.length; i++) {
                                        if (pendingData[i] == ';') {
                                            break;
                                        }
                                    }
                                    if (i >= pendingData.length) {
                                        i = -1; // no separator: the whole packet is data
                                    }
                                    // Grows inBuffer to fit exactly, so repeated B or C chunks
                                    // without a P or E never overflow it.
                                    if (inLength + pendingData.length > inBuffer.length) {
                                        inBuffer = Arrays.copyOf(inBuffer, inLength + pendingData.length);
                                    }
                                    count:
                                    do {
                                        // B and C only accumulate, while P and E also flush the
                                        // whole buffer to the socket. With no socket the bytes
                                        // stay in inBuffer for a later flush. Other ops copy
                                        // nothing.
                                        if (pendingCommand == Op.B || pendingCommand== Op.C) {
                                            System.arraycopy(pendingData, i+1, inBuffer, inLength, pendingData.length - i-1);
                                            inLength += pendingData.length - i-1;
                                            break count;
                                        }
                                        if (pendingCommand == Op.P || pendingCommand == Op.E) {
                                            System.arraycopy(pendingData, i+1, inBuffer, inLength, pendingData.length - i-1);
                                            inLength += pendingData.length - i-1;
                                            if (socket != null) {
                                                socket.write(inBuffer, 0, inLength);
                                                inLength = 0;
                                            }
                                            break count;
                                        }

                                    } while (false);
                                    hasPending = 0;
                                    break;
                                default:
                                    hasPending = 0;
                                    break;
                            }
                        } catch (IOException | RuntimeException e) {
                            e.getMessage();
                        }
                        // Still set only when an exception skipped the reset above; the caller
                        // then gets an error event with index 1 and the current connState.
                        if (hasPending != 0) {
                            try {
                                send(buildEventFrame(1, connState));
                            } catch (IOException e) {
                                e.getMessage();
                            }
                            hasPending = 0;
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.getMessage();
            }
            // Runs once running is cleared or the sleep is interrupted, closing the socket so
            // stopWorker leaves no connection open.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.getMessage();
                }
                socket = null;
                connState = 0;
            }
        }
    }

    /**
     * Single letters matched against byte 5, whose meaning depends on Kind: under COMM, C connects
     * and D disconnects; under DATA, B and C append while P and E flush or close.
     */
    enum Op {
        C, // = 0x43
        D, // = 0x44
        B, // = 0x42
        E, // = 0x45
        P, // = 0x50
        S, // = 0x53
        R, // = 0x52
        A, // = 0x41
        N  // = 0x4E
    }

    /**
     * Matched against bytes 1-4; handleMessage refuses EVNT and FILE with errorCode 7.
     */
    enum Kind {
        COMM,
        DATA,
        FILE,
        EVNT
    }
}
