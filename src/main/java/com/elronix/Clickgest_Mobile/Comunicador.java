/*
 * Exchanges messages with a server over a TCP socket, using one Tipdat record as the message
 * buffer. initDesor fills Tipdat's header and a list of entries from the login arguments and
 * stored preferences. It connects to the host and port picked by the "acces_remot" preference,
 * runs one send/receive and closes the socket. initDaps copies a Pantalla into Tipdat, connects to
 * a server and port read from that screen's fields, runs one exchange and leaves the socket open.
 * SendMessage encrypts the buffer with g_crpt before writing, and for replies reads a
 * length-prefixed frame, decrypts it with g_dcrpt and hands it to Tipdat.act_param.
 */
package com.elronix.Clickgest_Mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;

public class Comunicador {

    public Socket socket;
    /**
     * Total byte count of the last received frame, decoded from its first two bytes.
     */
    public int length;
    Tipdat tipdat;
    String TAG = "Comunicador";
    private byte[] buffext;
    Main mparent;
    /**
     * Caps both the encrypted output buffer and the amount a reply may fill.
     */
    private int BUFFER_SIZE = 8300;
    /**
     * Holds 2372 bytes, the block size both cipher routines assume.
     */
    private byte[] cryptTable;
    private DataOutputStream outStream;
    private DataInputStream inStream;
    public Thread keepalive;

    /**
     * Returns 0 on success, 1 when host or port is missing or connecting throws, and 2 when the
     * socket is not connected or the exchange fails.
     */
    public int initDesor(char[] user, char pass[], char[] emp, char[] idi) {

        int result = 0;
        try {
            tipdat.fixe = -2;
            tipdat.salvp = '0';
            tipdat.tipmens = 'a';
            tipdat.accio = '0';
            tipdat.pfp = '0';
            tipdat.dbg = -128;
            tipdat.filler = "               ".getBytes("ISO-8859-1");
            tipdat.chks = "00000000".getBytes("ISO-8859-1");
            tipdat.idioma = "Es".getBytes("ISO-8859-1");
            tipdat.codpant = "DGPINI  01".getBytes("ISO-8859-1");
            tipdat.ver = "001".getBytes("ISO-8859-1");
            tipdat.ctrli = "000".getBytes("ISO-8859-1");
            tipdat.ctrltb = "000".getBytes("ISO-8859-1");
            // Each entry is two '0' bytes, its text, then a 255 byte as terminator. The 50 empty
            // entries take offsets 0 to 149, so the user text starts at 152.
            int p = 0;
            for (int i = 0; i < 50; i++) {
                tipdat.dat[p++] = '0';
                tipdat.dat[p++] = '0';
                tipdat.dat[p++] = (byte) 255;
            }
            tipdat.dat[p++] = '0';
            tipdat.dat[p++] = '0';
            for (int i = 0; i < user.length; i++) tipdat.dat[p++] = (byte) user[i];
            tipdat.dat[p++] = (byte) 255;
            tipdat.dat[p++] = '0';
            tipdat.dat[p++] = '0';
            for (int i = 0; i < pass.length; i++) tipdat.dat[p++] = (byte) pass[i];
            tipdat.dat[p++] = (byte) 255;
            tipdat.dat[p++] = '0';
            tipdat.dat[p++] = '0';
            for (int i = 0; i < emp.length; i++) tipdat.dat[p++] = (byte) emp[i];
            tipdat.dat[p++] = (byte) 255;
            tipdat.dat[p++] = '0';
            tipdat.dat[p++] = '0';
            for (int i = 0; i < idi.length; i++) tipdat.dat[p++] = (byte) idi[i];
            tipdat.dat[p++] = (byte) 255;
            tipdat.dat[p++] = '0';
            tipdat.dat[p++] = '0';
            String straux = "WIN1252";
            // The copy count is the string length, which matches its byte count because ISO-8859-1
            // uses one byte per character.
            System.arraycopy(straux.getBytes("ISO-8859-1"), 0, tipdat.dat, p, straux.length());
            p += straux.length();
            tipdat.dat[p++] = (byte) 255;
            tipdat.dat[p++] = '0';
            tipdat.dat[p++] = '0';

            SharedPreferences prefs = mparent.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            straux = prefs.getString("grup", "");
            System.arraycopy(straux.getBytes("ISO-8859-1"), 0, tipdat.dat, p, straux.length());
            p += straux.length();
            tipdat.dat[p++] = (byte) 255;
            tipdat.dat[p++] = '0';
            tipdat.dat[p++] = '0';
            straux = "2.3.037";
            System.arraycopy(straux.getBytes("ISO-8859-1"), 0, tipdat.dat, p, straux.length());
            p += straux.length();
            tipdat.dat[p++] = (byte) 255;

            // Thirty-three empty entries follow the filled ones, and a zero byte closes the list.
            for (int i = 0; i < 33; i++) {
                tipdat.dat[p++] = '0';
                tipdat.dat[p++] = '0';
                tipdat.dat[p++] = (byte) 255;
            }
            tipdat.dat[p] = 0;
            tipdat.act_bufdat();
            String ip_host = "";
            int port = 0;
            // When the preference was never stored, the external address and port are used.
            boolean acces_remot = prefs.getBoolean("acces_remot", true);
            if (acces_remot) {
                ip_host = prefs.getString("ip_ext", "");
                port = prefs.getInt("port_ext", 0);
            } else {
                ip_host = prefs.getString("ip_int", "");
                port = prefs.getInt("port_int", 0);
            }
            // Both a host and a non-zero port are needed; otherwise the call returns 1 without
            // connecting.
            if (!ip_host.equals("") && port != 0)
                OpenConnection(ip_host, port);
            else {
                Log.e(TAG, "Falta la ip o el port");
                return 1;
            }
        } catch (UnknownHostException u) {
            u.printStackTrace();
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
        // The connection is closed after the single exchange whether or not SendMessage succeeded.
        if (socket.isConnected()) {
            result = 0;
            if (!SendMessage(C_TRANS.SK_ENVIA_REB)) result = 2;
            CloseConnection();
        } else {
            Log.e(TAG, "socket no conectat amb desor");
            return 2;
        }
        return result;
    }

    /**
     * Returns 0 on success, 4 when the port field is not a number, and 5 when the connection or
     * exchange fails.
     */
    public int initDaps(Pantalla pantalla) {

        int result = 0;
        String server = pantalla.camp_list.get(58).contingut;
        String str_port = pantalla.camp_list.get(59).contingut;
        // Field 62 is set before panttodat so the "A" goes into the outgoing data.
        pantalla.camp_list.get(62).contingut = new String("A");
        pantalla.panttodat(tipdat);	//Copia els valors actuals de la pantalla al buffer de dades

        int port = 0;
        try {
            port = Integer.parseInt(str_port);
        } catch (NumberFormatException ne) {
            return 4;
        }
        // Connection errors are only printed. OpenConnection nulls the old socket before creating
        // the new one, so a failed connect leaves socket null, which the check below turns into 5.
        try {
            OpenConnection(server, port);
        } catch (UnknownHostException u) {
            u.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (socket != null) {
            if (socket.isConnected()) {
                result = 0;
                if (!SendMessage(C_TRANS.SK_ENVIA_REB)) result = 5;
            } else {
                result = 5;
            }
        } else {
            result = 5;
        }
        return result;
    }

    Comunicador(Main mainact) {

        mparent = mainact;
        tipdat = new Tipdat();
        // Zero-filled so bytes past the last message are 0.
        buffext = new byte[BUFFER_SIZE];
        for (int i = 0; i < BUFFER_SIZE; i++) buffext[i] = 0;
        socket = null;
        outStream = null;
        inStream = null;
        cryptTable = new byte[2372];
        // Must run after mparent is set, because the table is read through its resources, and
        // before any message is encrypted.
        g_crgcrp();
    }

    interface C_TRANS {

        final char SK_ENVIA_REB = 'a';
        final char SK_ENVIA = 'b';
        final char SK_REB = 'c';
        final char SK_ENVIA_OK = '0';
        final char SK_CANCELAR = '1';
        final char SK_ERROR = '9';
        final char SK_ERROR_FTP = 'd';
    }

    public void OpenConnection(String server, int port) throws UnknownHostException, IOException {

        // Any earlier socket is dropped first, so one instance holds at most one connection.
        CloseConnection();
        this.socket = new Socket(server, port);
        // A 30-second read timeout makes a stalled reply throw in SendMessage instead of blocking
        // forever.
        this.socket.setSoTimeout(30000);
        this.outStream = new DataOutputStream(this.socket.getOutputStream());
        this.inStream = new DataInputStream(this.socket.getInputStream());
    }

    public void CloseConnection() {

        if (this.socket != null) {
            try
            {
                this.socket.close();
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
            finally
            {
                // Set in finally, so the socket is cleared even when close throws.
                this.socket = null;
            }
        }
    }

    public boolean envia_dades(int ncamp) {

        try {
            // Writes ncamp as its last three decimal digits in ASCII. For 1234 this gives '2',
            // '3', '4', and higher digits are dropped.
            this.tipdat.ctrli[0] = ("" + (ncamp % 1000) / 100).getBytes("ISO-8859-1")[0];
            this.tipdat.ctrli[1] = ("" + (ncamp % 100) / 10).getBytes("ISO-8859-1")[0];
            this.tipdat.ctrli[2] = ("" + ncamp % 10).getBytes("ISO-8859-1")[0];
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.tipdat.act_bufdat();
        return SendMessage(C_TRANS.SK_ENVIA_REB);
    }

    // Carrega la taula de xifrat del recurs crpt
    void g_crgcrp() {

        try {
            // Fills cryptTable from the raw resource; g_crpt and g_dcrpt both read it.
            InputStream fi = mparent.getResources().openRawResource(R.raw.crpt);
            fi.read(cryptTable);
            fi.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "fitxer: \"crpt.cfg\" no s'ha trobat ");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Problema al llegir el fitxer: \"crpt.cfg\"");
        }
    }

    // Xifra el missatge; la sortida porta davant la mida (2 bytes) i el codi
    void g_crpt(byte[] input, byte[] output, int msgLength, char code) {

        int i;
        byte[] work = new byte[2372];
        byte[] state = new byte[2372];
        int round = 0;
        int inPos = 0, outPos = 0, workIdx = 0, cryptIdx = 0, stateIdx = 0;
        int val;
        int count = 1;
        // Header is the length as two big-endian bytes, then the code byte; encrypted bytes start
        // at offset 3.
        output[outPos] = (byte) (msgLength / 256);
        output[1] = (byte) (msgLength % 256);
        outPos += 2;
        output[outPos] = (byte) code;
        outPos++;
        for (i = 0; i < 2372; i++) state[i] = cryptTable[i];
        while (count <= msgLength) {
            for (i = 0; i < 2372; i++) work[i] = state[i];
            workIdx = cryptIdx = stateIdx = 0;
            round++;
            // Data is processed in blocks of up to 2371 bytes. Each output byte is input plus the
            // previous block's output at the same position, plus the table byte, plus the position
            // i, plus the block number. For block 1 the previous output is the table itself, so
            // byte 1 adds table[0] twice plus 1 plus 1.
            for (i = 1; (i <= 2371) && (count <= msgLength); i++, count++) {
                val = input[inPos];
                val = val + work[workIdx] + cryptTable[cryptIdx] + i + round;
                if (val > 255) val = val % 256;
                // The cast keeps the low 8 bits, which makes each sum mod 256. The stored value
                // becomes the added term for the same position in the next block.
                state[stateIdx] = (byte) val;
                output[outPos] = (byte) val;
                if (i < 2371) {
                    cryptIdx++;
                    workIdx++;
                    stateIdx++;
                }
                inPos++;
                outPos++;
            }
        }
    }

    // Desxifra un missatge rebut amb la mateixa taula
    void g_dcrpt(byte[] input, byte[] output) {

        int i;
        byte[] work = new byte[2372];
        byte[] state = new byte[2372];
        int round = 0;
        int inPos = 0, outPos = 0, workIdx = 0, cryptIdx = 0, stateIdx = 0;
        int val;
        int count = 1;
        int msgLength;
        // Length bytes are read as unsigned, so bytes 1 and 44 give 1*256+44 = 300.
        if (input[inPos] >= 0) msgLength = input[inPos] * 256;
        else msgLength = (input[inPos] + 256) * 256;
        if (input[1] >= 0) msgLength += input[1];
        else msgLength += input[1] + 256;
        inPos += 3;	//Salta la mida i el codi

        for (i = 0; i < 2372; i++) state[i] = cryptTable[i];

        while (count <= msgLength) {
            for (i = 0; i < 2372; i++) work[i] = state[i];
            workIdx = cryptIdx = stateIdx = 0;
            round++;
            for (i = 1; (i <= 2371) && (count <= msgLength); i++, count++) {
                val = input[inPos];
                // The received byte is kept before subtracting because the sender chained its
                // encrypted output, not the plain byte, into the next block.
                state[stateIdx] = (byte) val;
                val = (val - work[workIdx] - cryptTable[cryptIdx] - i - round);
                while (val < 0) val += 256;
                output[outPos] = (byte) val;
                if (i < 2371) {
                    cryptIdx++;
                    workIdx++;
                    stateIdx++;
                }
                inPos++;
                outPos++;
            }
        }
    }

    // Cert si el missatge s'ha enviat i, si calia, rebut; si no, tanca el socket
    boolean SendMessage(char trans) {

        int bytesread;
        char code;

        // OK, cancel and error carry no data, only a one-character status in buf_dat[0].
        switch (trans) {
            case C_TRANS.SK_ENVIA_OK:
                tipdat.init_dat();
                tipdat.buf_dat[0] = '0';
                break;
            case C_TRANS.SK_CANCELAR:
                tipdat.init_dat();
                tipdat.buf_dat[0] = '1';
                break;
            case C_TRANS.SK_ERROR:
                tipdat.init_dat();
                tipdat.buf_dat[0] = '9';
                break;
        }

        // Every type except SK_REB sends. SK_ERROR_FTP goes with code '9' in the header and all
        // others with code 0.
        if (trans == C_TRANS.SK_ENVIA_REB || trans == C_TRANS.SK_ENVIA || trans == C_TRANS.SK_ERROR || trans == C_TRANS.SK_ENVIA_OK || trans == C_TRANS.SK_CANCELAR || trans == C_TRANS.SK_ERROR_FTP)
        {
            switch (trans)
            {
                case C_TRANS.SK_ERROR_FTP:
                    code = '9';
                    break;
                default:
                    code = '\0';
            }

            tipdat.act_bufdat();
            // The same value goes into the frame header and is the count of bytes written from
            // buffext.
            int msgLength = 5 + tipdat.length();
            g_crpt(tipdat.buf_dat, buffext, msgLength, code);
            try {
                this.outStream.write(buffext, 0, msgLength);
                this.outStream.flush();
            } catch (IOException e) {
                try {
                    this.socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
                return false;
            }
        }
        // Only SK_ENVIA_REB and SK_REB wait for a reply.
        if (trans == C_TRANS.SK_ENVIA_REB || trans == C_TRANS.SK_REB)
        {
            for (int i = 0; i < BUFFER_SIZE; i++) buffext[i] = 0;
            try {

                bytesread = this.inStream.read(buffext, 0, BUFFER_SIZE);
                if (bytesread != -1)    //Lectura de la mida
                {
                    length = 0;
                    if (buffext[0] >= 0) length = buffext[0] * 256;
                    else length = (buffext[0] + 256) * 256;
                    if (buffext[1] >= 0) length += buffext[1];
                    else length += buffext[1] + 256;
                    // Reads until the whole frame has arrived. A frame longer than BUFFER_SIZE
                    // leaves no room, so the read returns 0 and the call fails as incomplete.
                    while (bytesread < length) {
                        int n = this.inStream.read(buffext, bytesread, BUFFER_SIZE - bytesread);
                        if (n <= 0) throw new IOException("Missatge incomplet");
                        bytesread += n;
                    }
                    // Clears BUFFER_SIZE bytes of buf_dat, so that buffer must hold at least 8300
                    // bytes.
                    for (int i = 0; i < BUFFER_SIZE; i++) tipdat.buf_dat[i] = 0;
                    g_dcrpt(buffext, tipdat.buf_dat);
                    tipdat.act_param();
                } else throw new IOException("Connexio tancada");
            } catch (IOException e) {
                try {
                    this.socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}//Comunicador class
