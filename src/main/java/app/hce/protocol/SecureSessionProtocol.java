package app.hce.protocol;

import java.security.SecureRandom;
import java.util.Arrays;

public class SecureSessionProtocol {

    private Logger logger = LoggerFactory.getLogger(SecureSessionProtocol.class);

    // state machine
    private enum SessionState implements SessionStateType{
        READY, AUTH_STEP_1, IN_SESSION
    }

    // events for the secsession state machine
    private enum SessionEvent implements Event{
        openSessStep1, openSessCompleted, openSessError
    }

    // this class just has to be a container for a state
    private class SessionMachine extends StatefulComponent{}

    private StateMachine<SessionMachine> stateMachine;
    private SessionMachine currentState;

    public SecureRandom random;
    public JustinProtocolLayer transport;

    // session key for the current conversation
    private byte[] sessionKey;
    private byte[] iv;

    // buffers for random A and B
    private byte[] randomA;
    private byte[] randomB;


    /**
     * Creates the protocol handler.
     * @param transport the layer over which the security protocol will be played. It better work at the raw packet level.
     */
    public SecureSessionProtocol(JustinProtocolLayer transport) {
        logger.logInfo("Initializing Acme Security Protocol layer");
        //initialize the state machine
        this.initStateMachine();

        //register the transport layer
        this.transport = transport;

        //creates the initialization vector used for encription and decription
        this.iv = new byte[16];
        Arrays.fill(this.iv, (byte)0x00);

        //initilizes the random number generator used to build the randoma and randomb.
        this.random = new SecureRandom();
        logger.logInfo("Acme Security Protocol layer initialized");
    }


    /**
     * Initilizes the state machine for the Session creation.
     */
    private void initStateMachine() {
        this.stateMachine = StateMachineBuilder
                .create(SessionState.READY)
                    .buildOnce(
                            StateMachineBuilder
                                    .transition(SessionEvent.openSessStep1)
                                    .toState(SessionState.AUTH_STEP_1)
                                    .chainTo(
                                        StateMachineBuilder
                                                .transition(SessionEvent.openSessError)
                                                .toState(SessionState.READY),
                                                StateMachineBuilder
                                                        .transition(SessionEvent.openSessCompleted)
                                                        .toReentrantState(SessionState.IN_SESSION))
                    ).build(new SerialExecutor());

        this.currentState = new SessionMachine();
        this.stateMachine.start(this.currentState);
    }




    /**
     * Checks if the packet is clear or encrypted
     * @param packet the byte array with the packet received
     * @return is the packet clear text or encripted
     */
    private boolean isClearText(byte[] packet) {
        return (packet[0] & 0x02) != 0x02;
    }

    /**
     * Treats a control packet.
     * @param packet the packet with the data
     * @param encript indicates if the packet is encrypted or not
     * @return the response packet
     */
    private byte[] handleControlPacket(byte[] packet, boolean encript) {
        byte opCode = packet[1];
        byte[] data;
        switch(opCode) {
            case 0:
                throw new ConnectionException("SSP Error - Received SSPError Control packet");
            case 1:
                if (this.currentState.getState() != SessionState.READY)
                    throw new ConnectionException("SSP Error - Inconsistent machine state");

                if (encript)
                    throw new ConnectionException("SSP Error - SSPOpenSessionStep1 shouldn't have been encrypted");

                //got step 1, take Kn from the transport and generate randomB
                this.sessionKey = this.transport.getKn();
                this.randomB = new byte[16];
                this.random.nextBytes(this.randomB);
                logger.logInfo("SSP layer, Step 1, RandomB generated");

                // opSessionStep2Plain:
                // -----------------------------------------
                // | Op Code(1b) | RandomB(16b) | CRC(2b) |
                // -----------------------------------------

                //build the packet
                data = new byte[1+16];
                data[0] = 1;
                System.arraycopy(this.randomB, 0, data, 1, this.randomB.length);
                //compute the crc
                byte[] crc = this.computeCrc16(data);

                logger.logInfo("SSP layer, Step 1, crc: " + ByteUtils.toHex(crc));

                byte[] dataWithCrc = new byte[data.length+crc.length];
                System.arraycopy(data, 0, dataWithCrc, 0, data.length);
                System.arraycopy(crc, 0, dataWithCrc, data.length, crc.length);
                //encrypt
                byte[] paddedData = encryptBytes(padPacket(dataWithCrc));
                System.arraycopy(paddedData, paddedData.length-16, this.iv, 0, 16);
                logger.logInfo("SSP layer, Step 1, IV is now: " + ByteUtils.toHex(this.iv));

                // opSessionStep2Encr:
                // ---------------------------------------------
                // | Encr Label(1b) | Encrypted Packet(32b) |
                // ---------------------------------------------

                data = new byte[33];
                data[0] = 3;
                System.arraycopy(paddedData, 0, data, 1, paddedData.length);

                //change state machine
                try{
                    this.stateMachine.dispatch(SessionEvent.openSessStep1, this.currentState);
                } catch(Exception e) {
                    throw new ConnectionException("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }
                break;
            case 2:
                if (this.currentState.getState() != SessionState.AUTH_STEP_1)
                    throw new ConnectionException("SSP Error - Inconsistent machine state");

                if (!encript)
                    throw new ConnectionException("SSP Error - SSPOpenSessionStep2 should've been encrypted");

                // or step 2, copy randomA

                // opSessionStep2Encr:
                // -----------------------------------------------------
                // | OpCode(1b) | randomA(16b) | randomB'(16b) | CRC(2b) |
                // -----------------------------------------------------
                this.randomA = new byte[16];
                System.arraycopy(packet, 2, this.randomA, 0, 16);
                logger.logInfo("SSP layer, Step 2, RandomA received");

                byte[] randB = new byte[16];
                System.arraycopy(packet, 2 + 16, randB, 0, 16);
                logger.logInfo("SSP layer, Step 2, RandomB' received");

                byte[] randBPrime = ByteUtils.rotate(this.randomB, Direction.RIGHT);

                for (int i = 0; i < 16; i++)
                    if (randBPrime[i] != randB[i])
                        throw new ConnectionException("SSP Error - RandomB' mismatch");


                byte[] randAPrime = ByteUtils.rotate(this.randomA, Direction.RIGHT);
                logger.logInfo("SSP layer, Step 2, built RandomA'");

                // build out packet: opSessionStep2Plain:
                // -----------------------------------------
                // | Op Code(1b) | RandomA'(16b) | CRC(2b) |
                // -----------------------------------------

                byte[] arrA = new byte[1+randAPrime.length];
                arrA[0] = 2;
                System.arraycopy(randAPrime, 0, arrA, 1, randAPrime.length);
                crc = this.computeCrc16(arrA);

                logger.logInfo("SSP layer, Step 2, crc: " + ByteUtils.toHex(crc));

                data = arrA;

                //encrypt and pad the data
                dataWithCrc = new byte[data.length+crc.length];
                System.arraycopy(data, 0, dataWithCrc, 0, data.length);
                System.arraycopy(crc, 0, dataWithCrc, data.length, crc.length);
                //encrypt
                paddedData = encryptBytes(padPacket(dataWithCrc));
                System.arraycopy(paddedData, paddedData.length-16, this.iv, 0, 16);
                logger.logInfo("SSP layer, Step 2, IV is now: " + ByteUtils.toHex(this.iv));

                // opSessionStep2Encr:
                // ---------------------------------------------
                // | Encr Label(1b) | Encrypted Packet(32b) |
                // ---------------------------------------------

                data = new byte[33];
                data[0] = 3;
                System.arraycopy(paddedData, 0, data, 1, paddedData.length);

                //change state machine
                try{
                    this.stateMachine.dispatch(SessionEvent.openSessCompleted, this.currentState);
                } catch(Exception e) {
                    throw new ConnectionException("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }
                // split the generated key

                this.sessionKey = new byte[16];

                System.arraycopy(this.randomA, 0, this.sessionKey, 0, 4);
                System.arraycopy(this.randomB, 0, this.sessionKey, 4, 4);
                System.arraycopy(this.randomA, 12, this.sessionKey, 8, 4);
                System.arraycopy(this.randomB, 12, this.sessionKey, 12, 4);

                logger.logInfo("SSP layer, Step 2, SessionKey generated");
                break;
            case 3:
                if (this.currentState.getState() != SessionState.IN_SESSION)
                    throw new ConnectionException("SSP Error - Inconsistent machine state");

                if (!encript)
                    throw new ConnectionException("SSP Error - SSPSetKeyValue should've been encrypted");

                // just change the key used, extracting it from the packet
                System.arraycopy(packet, 3, this.sessionKey, 0, 16);
                logger.logInfo("SSP layer, SetKeyValue, key received");

                // send a confirmation of the change

                //build out packet:
                // ---------------------------
                // | Op Code(1b) | CRC(2b) |
                // ---------------------------
                byte[] arr1 = new byte[1];
                arr1[0] = 3;
                //append crc
                crc = this.computeCrc16(arr1);
                byte[] arr1Crc = new byte[arr1.length+crc.length];
                System.arraycopy(arr1, 0, arr1Crc, 0, arr1.length);
                System.arraycopy(crc, 0, arr1Crc, arr1.length, crc.length);

                arr1 = arr1Crc;
                //encrypt and pad the data
                paddedData = encryptBytes(padPacket(arr1));
                System.arraycopy(paddedData, paddedData.length-16, this.iv, 0, 16);
                logger.logInfo("SSP layer, SetKeyValue, IV is now: " + ByteUtils.toHex(this.iv));

                data = new byte[1 + paddedData.length];
                data[0] = 3;
                System.arraycopy(paddedData, 0, data, 1, paddedData.length);
                break;
            case 4:
                if (encript)
                    throw new ConnectionException("SSP Error - SSPSetKeyValue shouldn't have been encrypted");

                data = new byte[]{1, 4, 1, 2};
                break;
            default:
                throw new ConnectionException("SSP Error - Unknown Control OpCode 0x" + ByteUtils.toHex(new byte[]{opCode}));
        }
        return data;
    }

    /**
     * Cheks f the packet received is a control or data packet
     * @param packet the array with the packet to be verified
     * @return True if the packet is a control packet
     */
    private boolean isControlPacket(byte[] packet) { return (packet[0] & 0x01) == 0x01; }

    /**
     * Processes a data packet received.
     * @param packet the packet in byte array form to be processed
     * @param encrypt whether the packet is encrypted
     * @return the response packet
     */
    private byte[] handleDataPacket(byte[] packet, boolean encrypt) {
        byte[] bb, aux;
        if (encrypt && (this.currentState.getState() != SessionState.IN_SESSION))
            throw new ConnectionException("SSP Error - Encrypted data received without a session in progress");

        if (encrypt) {
            // strip off the first byte
            byte mask = packet[0];
            aux = new byte[packet.length-1];
            System.arraycopy(packet, 1, aux, 0, packet.length-1);

            // process the packet
            bb = this.transport.process(aux, true);

            // compute the crc and append it

            byte[] bbCrc = new byte[bb.length+2];
            System.arraycopy(bb, 0, bbCrc, 0, bb.length);
            byte[] crc = this.computeCrc16(bb);
            System.arraycopy(crc, 0, bbCrc, bb.length, crc.length);

            crc = bbCrc;

            // pad and encrypt the response packet
            bb = encryptBytes(padPacket(crc));
            // the IV changes after each request, so we have to update it from cypher text
            System.arraycopy(bb, bb.length-16, this.iv, 0, 16);
            logger.logInfo("SSP layer, encrypted data processing, IV is now: " + ByteUtils.toHex(this.iv));

            // restore response packet header
            aux = new byte[bb.length + 1];
            aux[0] = mask;
            System.arraycopy(bb, 0, aux, 1, bb.length);
        } else {
            // just pass it upstairs
            byte mask = packet[0];
            aux = new byte[packet.length-1];
            System.arraycopy(packet, 1, aux, 0, packet.length-1);

            bb = this.transport.process(aux, false);

            aux = new byte[bb.length + 1];
            aux[0] = mask;
            System.arraycopy(bb, 0, aux, 1, bb.length);
        }

        return aux;
    }

    /**
     * Verifies if the packet's CRC is valid.
     * @param packet the byte array with the packet to verify.
     * @return if the packet's CRC is correct or not.
     */
    private boolean isValidCrc(byte[] packet) {
        byte[] rcvCrc = new byte[2];
        System.arraycopy(packet, packet.length-2, rcvCrc, 0, 2);
        logger.logInfo("SSP layer, isValidCRC - receivedCRC': " + ByteUtils.toHex(rcvCrc));

        byte[] content = new byte[packet.length-3];
        System.arraycopy(packet, 1, content, 0, packet.length-3);
        logger.logInfo("SSP layer, isValidCRC - receivedContent length: " + content.length);

        byte[] calcCrc = this.computeCrc16(content); // ask for last 2 bytes of crc
        logger.logInfo("SSP layer, isValidCRC - calculatedCRC': " + ByteUtils.toHex(calcCrc));

        for(int i = 0; i < 2; i++)
            if (rcvCrc[i] != calcCrc[i])
                return false;
        return true;
    }

    /**
     * Decrypts a packet;
     * @param packet the first byte of packet has to be the encr (0x02) flag. We mutate the
     *                 global initialization vector
     * @return the decrypted packet
     */
    private byte[] decryptPacket(byte[] packet){
        byte[] data = new byte[packet.length - 1];
        byte[] payload = null;
        System.arraycopy(packet, 1, data, 0, packet.length-1);
        try{
            payload = decryptBytes(data);
            data = new byte[packet.length];
            data[0] = packet[0];
            System.arraycopy(payload, 0, data, 1, payload.length);
        } catch(Exception e) {
            throw new ConnectionException("SSP Error - Cannot decrypt package");
        }

        //set the next initalization vector according to the protocol
        System.arraycopy(packet, packet.length-16, this.iv, 0, 16);

        return data;
    }

    /**
     * Encrypts the byte array in CBC mode with no padding and the session key as key.
     * @param plain the byte array to be encrypted.
     * @return the encrypted byte array.
     */
    private byte[] encryptBytes(byte[] plain) {
        byte[] cipher;
        try{

            cipher = AesCipher.encrypt(
                plain, this.sessionKey, this.iv,
                AesCipher.CipherMode.CBC, AesCipher.Padding.NoPadding
            );
        } catch (Exception e) {
            throw new ConnectionException("SSP Error - encrypt error");
        }

        return cipher;
    }

    /**
     * Decrypts the byte array in CBC mode with no padding and the session key as key.
     * @param cipher the byte array to be decrypted.
     * @return the decrypted byte array.
     */
    private byte[] decryptBytes(byte[] cipher){
        byte[] plain;
        try{
            plain = AesCipher.decrypt(
                    cipher, this.sessionKey, this.iv,
                    AesCipher.CipherMode.CBC, AesCipher.Padding.NoPadding
            );
        } catch (Exception e) {
            throw new ConnectionException("SSP Error - decrypt error");
        }

        return plain;
    }

    /**
     * Computes a 16 bit CRC using x^16 + x^12 + x^5 + 1 polynomial
     * @param packet the packet for which the CRC will be calculated
     * @return the CRC as an byte array of two bytes.
     */
    private byte[] computeCrc16(byte[] packet) {
        int polynomial = 0x1081;
        int crc = 0x6363;

        int b;

        for(int i = 0; i < packet.length; i++) {
            b = (crc ^ packet[i]) & 0x0F;
            crc = (crc >> 4) ^ (b * polynomial);
            b = ((crc ^ (packet[i] >> 4)) & 0x0F);
            crc = (crc >> 4) ^ (b * polynomial);
        }
        int crc16 = crc & 0xFFFF;

        byte[] crcArr = new byte[2];
        //switch endianness
        crcArr[0] = (byte) (crc16 & 0xFF);
        crcArr[1] = (byte) ((crc16 >> 8) & 0xFF);

        return crcArr;
    }

    /**
     * Removes the two bytes of CRC from a packet
     * @param packet the  packet to remove from
     * @return the new smaller array with the CRC bytes removed
     */
    private byte[] removeCrc(byte[] packet) {
        //packet length minus 2b
        byte[] newPacket = new byte[packet.length - 2];
        System.arraycopy(packet, 0, newPacket, 0, packet.length - 2);

        return newPacket;
    }

    /**
     * pad the packet up to full blocks of 16 bytes (128 bits) with a 0x80 byte
     * followed by 00's.
     * @param packet the byte array to be padded
     * @return the padded byte array
     */
    private byte[] padPacket(byte[] packet) {
        byte[] bb;
        if (packet.length % 16 != 0) {
            int modulus = (packet.length % 16);
            bb = new byte[packet.length + (16 - modulus)];

            Arrays.fill(bb, (byte)0x00);

            System.arraycopy(packet, 0, bb, 0, packet.length);
            bb[packet.length] = (byte)0x80;
        } else{
            bb = new byte[16];
            Arrays.fill(bb, (byte)0x00);
            bb[0] = (byte)0x80;

            bb = ByteUtils.concat(packet, bb);
        }

        return bb;
    }

    /**
     * Removes padding that has the format of the one used by our padPAcket method.
     * @param packet the packet with padding
     * @return the packet without padding
     */
    private byte[] unpadPacket(byte[] packet) {
        int auxLength = packet.length-1;
        // skip backwards until we  find a non 0
        while(auxLength>=0 && packet[auxLength] == (byte)0x00)
            auxLength--;

        // skip the 0x80 padding marker
        if (packet[auxLength] == (byte)0x80)
            auxLength--;

        // we found it, we seeked one more from the back, but now, we seek again one more
        // to transform the index into a length
        auxLength = auxLength+1;

        return Arrays.copyOf(packet, auxLength);
    }

    /**
     * Processes the arriving packet doing the correspondent decriptions, updating the state machines
     * and treatment of the data.
     * @param packet the packet to process
     * @return the response packet
     */
    public byte[] processPacket(byte[] packet){
        byte[] data;
        logger.logInfo("SSP layer, treating packet: " + ByteUtils.toHex(packet));

        if (packet.length < 2)
            throw new ConnectionException("SSP Error - Invalid SSP packet size");

        boolean encripted = !this.isClearText(packet);
        if (encripted) {
            //decript the packet
            packet = this.decryptPacket(packet);
            // transform the packet
            packet = this.unpadPacket(packet);
            //check CRC
            boolean valid = this.isValidCrc(packet);
            if (!valid)
                throw new ConnectionException("SSP Error - Invalid CRC");
            // remove CRC
            packet = this.removeCrc(packet);
        }

        if (this.isControlPacket(packet)) data = this.handleControlPacket(packet, encripted);
        else data = this.handleDataPacket(packet, encripted);
        logger.logInfo("SSP layer, responding packet: " + ByteUtils.toHex(data));
        return data;
    }

}
