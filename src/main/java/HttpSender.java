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
        new String();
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
            // The response buffer is sized from available() when the stream opens and filled by
            // one read. It stays unset if anything before it fails.
            this.inStream = new DataInputStream(this.connection.openInputStream());
            if (this.inStream != null) {
                i = this.inStream.available();
                this.responseData = new byte[i];
                this.inStream.read(this.responseData);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("联网操作失败 = ").append(e).toString());
        } finally {
            closeConnection();
        }
    }

    /**
     * Only the connection is closed. The stream fields are just cleared.
     */
    private void closeConnection() {
        try {
            if (this.inStream != null) {
                this.inStream = null;
            }
            if (this.outStream != null) {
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
