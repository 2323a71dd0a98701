import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Simple HTTP client capable of uploading binary payloads and reading responses.
 */
public final class HttpSender implements Runnable {

    private HttpConnection connection;
    private DataOutputStream outStream;
    private DataInputStream inStream;
    private Thread worker;
    private byte[] requestData;
    public byte[] responseData;
    byte status;

    public HttpSender() {
        this.connection = null;
        this.outStream = null;
        this.inStream = null;
        this.status = 0;
    }

    /** Sends the specified binary data to the remote server. */
    public final void send(byte[] data) {
        System.out.println("----outdata()------");
        for (int i = 0; i < data.length; i++) {
            System.out.print(new StringBuffer().append(",").append(data[i]).toString());
        }
        System.out.println();
        System.out.println("-----outdata()-----");
        this.requestData = data;
        this.responseData = null;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void run() {
        try {
            // The request goes to a gateway address, and the X-Online-Host header names the real
            // host. The system property game.server, where set, replaces the gateway address.
            String address = System.getProperty("game.server");
            if (address == null) {
                address = "http://10.0.0.172/audition4 ";
            }
            this.connection = (HttpConnection) Connector.open(address);
            this.connection.setRequestProperty("X-Online-Host", "www.gameserver.example");
            this.connection.setRequestMethod("POST");
            this.outStream = this.connection.openDataOutputStream();
            this.outStream.write(this.requestData);
            this.outStream.flush();
            int i = 0;
            // The response is read to the end of the stream, however it arrives, and set only
            // when whole. It stays unset if anything before it fails.
            this.inStream = new DataInputStream(this.connection.openInputStream());
            if (this.inStream != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                while ((i = this.inStream.read()) != -1) {
                    body.write(i);
                }
                this.responseData = body.toByteArray();
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("联网操作失败 = ").append(e).toString());
        } finally {
            closeConnection();
        }
    }

    /**
     * The streams are closed, then the connection.
     */
    private void closeConnection() {
        try {
            if (this.inStream != null) {
                this.inStream.close();
                this.inStream = null;
            }
            if (this.outStream != null) {
                this.outStream.close();
                this.outStream = null;
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
