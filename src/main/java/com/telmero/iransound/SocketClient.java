/*
 * Sends a byte packet to a fixed TCP server on an AsyncTask background thread, reads a text reply
 * up to the first carriage return, and hands the reply or error to an IResponse callback on the
 * main thread. Request opens a fresh socket, writes a length-prefixed frame, reads the reply, and
 * always calls Close, which resets _socket so the next request connects again. Replies and errors
 * cross threads through EventHandler, whose Handler is bound to the main looper. GetImage and
 * GetAds fetch over HTTPS, trusting only a bundled certificate, and call their callbacks directly
 * on their own worker thread. isNetworkConnected is a standalone connectivity check.
 */
package com.telmero.iransound;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Params are the boxed bytes of one packet; the result type is Void because the reply is delivered
 * through EventHandler rather than onPostExecute.
 */
public class SocketClient extends AsyncTask<Byte, String, Void>{

    /**
     * Text callback: OnResponse gets the reply as read by Read; OneError gets an exception
     * message, which can be null.
     */
    public interface IResponse
    {
        void OnResponse(String Data);
        void OneError(String message);
    }

    /**
     * Also used directly by GetAds from its worker thread, bypassing the handler.
     */
    private IResponse result;
    private EventHandler _handler;
    public SocketClient(IResponse result)
    {
        this.result = result;
        // The handler wraps the same callback and always targets the main looper, so replies reach
        // the UI thread whichever thread builds this object.
        _handler = new EventHandler(result);
    }
    /**
     * Used only by GetImage, whose callbacks run on the worker thread it starts.
     */
    public interface IImageResponse
    {
        void OnResponse(Bitmap image);
        void OneError(String message);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Byte... packet) {
        // Calling execute() with no bytes fails here, before any connection is attempted.
        if(packet == null || packet.length == 0)
            throw new IllegalArgumentException("Illegal params. Parameters should be in form of Data[String]");
        Request(packet);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    /**
     * Created lazily by Request and set back to null by Close, so each request gets a new
     * unconnected socket.
     */
    private Socket _socket = null;
    private void Request(Byte[] packet)
    {
        try
        {
            if(_socket == null)
            {
                _socket = new Socket();
            }
            synchronized (_socket)
            {
                // Connect waits at most 5000 ms; a timeout arrives as SocketTimeoutException and
                // goes to OnError.
                _socket.connect(new InetSocketAddress("music-host.example",5151),5000);
                OutputStream outputStream = new BufferedOutputStream(_socket.getOutputStream());
                DataOutputStream  dataOutputStream = new DataOutputStream (outputStream);
                // Frame layout: a 4-byte big-endian length, then the raw bytes, so a 3-byte packet
                // goes out as 00 00 00 03 followed by those 3 bytes.
                dataOutputStream.writeInt(packet.length);
                // The boxed Byte[] is unboxed into a byte[] because DataOutputStream.write takes a
                // primitive array.
                byte[] data1 = new byte[packet.length];
                for(int i=0;i<packet.length;i++) {
                    data1[i] = packet[i];
                }
                dataOutputStream.write(data1, 0, data1.length);
                // The buffered stream holds the frame until flushed; without this the server would
                // never receive it and the read below would wait.
                dataOutputStream.flush();

                InputStream is = new BufferedInputStream(_socket.getInputStream());
                // Uses the platform default charset to turn reply bytes into chars.
                InputStreamReader ins = new InputStreamReader(is);
                // Blocks until a carriage return or end of stream, then posts the text to the main
                // thread.
                _handler.OnResponse(Read(ins));
                // Closing a socket's stream also closes the socket itself; Close in finally then
                // only resets the field.
                dataOutputStream.close();
                outputStream.close();
                is.close();
            }
        }
        catch (ConnectException ex)
        {
            // Every failure path reports only the exception message through the handler.
            _handler.OnError(ex.getMessage());
        }
        catch(SocketTimeoutException ex){
            _handler.OnError(ex.getMessage());
        }
        catch (Exception ex)
        {
            _handler.OnError(ex.getMessage());
        }
        finally {
            // Runs on success and on failure, so _socket is null again after every request.
            Close();
        }
    }
    public void Close()
    {
        // The field is nulled even when close throws, so later requests do not reuse a broken
        // socket.
        try {
            if (_socket != null)
                _socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        _socket = null;
    }
    /**
     * Reads one char at a time and stops after a carriage return, which is kept: a reply
     * "OK\rmore" yields "OK\r". At end of stream it returns what was read so far, and an
     * IOException also leaves the partial text.
     */
    private String Read(InputStreamReader reader)
    {
        int data;
        char ch;
        String result="";
        try {
            do
            {
                data  = reader.read();
                if(data == -1)
                {
                    break;
                }
                ch = (char) data;//convert integer to character
                result+=ch;
            }while(ch != '\r');
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    public static boolean isNetworkConnected(Context context)
    {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network; true while it is connected or still connecting.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
    static void GetImage(String artist_Name,IImageResponse result,Context ctx)
    {
        // Work runs on a plain thread, so callers must post any UI changes from the callback
        // themselves.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String singer = artist_Name;
                    // Keeps only the text before the first " ft", case-insensitively: "Artist Ft.
                    // Other" becomes "Artist".
                    if(singer.toLowerCase().contains(" ft"))
                    {
                        singer = singer.substring(0,singer.toLowerCase().indexOf(" ft"));
                    }
                    // The trust store below holds only this bundled certificate, so the HTTPS
                    // connection accepts only server chains that verify against it.
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    InputStream caInput = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.certificate));
                    Certificate ca;
                    try {
                        ca = cf.generateCertificate(caInput);
                        System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
                    } finally {
                        caInput.close();
                    }

                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    // A KeyStore must be loaded before entries can be set; null input creates an
                    // empty store.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);

                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    // Create an SSLContext that uses our TrustManager
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, tmf.getTrustManagers(), null);
                    // Uri.encode percent-encodes the name, so "Some Artist" becomes
                    // "Some%20Artist".
                    URL url = new URL("https://music-host.example/Covers/" + Uri.encode(singer) + ".jpg");
                    HttpsURLConnection urlConnection =(HttpsURLConnection) url.openConnection();
                    urlConnection.setSSLSocketFactory(context.getSocketFactory());

                    // Opening the input stream performs the request; an HTTP error status throws
                    // IOException and reaches OneError.
                    BufferedInputStream inn=new BufferedInputStream( urlConnection.getInputStream());
                    ByteArrayOutputStream outt=new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n = 0;
                    // Copies the body in 1 KB chunks until read returns -1.
                    while (-1!=(n=inn.read(buf)))
                    {
                        outt.write(buf, 0, n);
                    }
                    outt.close();
                    inn.close();
                    byte[] response=outt.toByteArray();
                    // BitmapFactory returns null when the bytes are not a decodable image, and
                    // that null is passed to OnResponse.
                    Bitmap bmImg = BitmapFactory.decodeByteArray(response , 0, response.length);
                    result.OnResponse(bmImg);
                } catch (MalformedURLException e) {
                    result.OneError(e.getMessage());
                } catch (IOException e) {
                    result.OneError(e.getMessage());
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    /**
     * Same trust setup as GetImage, but only the body up to its first carriage return is read and
     * passed to this instance's result callback on the worker thread.
     */
    void GetAds(Context ctx)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    InputStream caInput = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.certificate));
                    Certificate ca;
                    try {
                        ca = cf.generateCertificate(caInput);
                        System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
                    } finally {
                        caInput.close();
                    }

                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);

                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    // Create an SSLContext that uses our TrustManager
                    SSLContext sslContext  = SSLContext.getInstance("TLS");
                    sslContext.init(null, tmf.getTrustManagers(), null);
                    URL url = new URL("https://music-host.example/ad.json");
                    HttpsURLConnection urlConnection =(HttpsURLConnection) url.openConnection();
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

                    InputStream is = new BufferedInputStream( urlConnection.getInputStream());
                    InputStreamReader ins = new InputStreamReader(is);
                    // Read stops at the first '\r', so a body with line breaks is cut there.
                    result.OnResponse(Read(ins));
                    is.close();
                } catch (IOException e) {
                    result.OneError(e.getMessage());
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    /**
     * Moves callbacks onto the main thread: OnResponse and OnError store the payload in dataToSend
     * and post a message whose what code picks the callback.
     */
    public static class EventHandler extends Handler {
        public static final int WHAT_DATA_RECEIVED = 1;
        public static final int ERROR = 2;

        /**
         * Shared between posting and handling; handleMessage reads whatever value was stored most
         * recently when it runs.
         */
        protected Object dataToSend;
        public IResponse result;

        public EventHandler(IResponse result)
        {
            super(Looper.getMainLooper());
            this.result = result;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == WHAT_DATA_RECEIVED){
                // dataToSend.toString() throws if the stored reply is null, while the error branch
                // passes null through.
                result.OnResponse(dataToSend.toString());
            }
            else if(msg.what == ERROR)
            {
                result.OneError((String) dataToSend);
            }
        }
        public void OnResponse(String data) {
            dataToSend = data;
            this.obtainMessage(EventHandler.WHAT_DATA_RECEIVED).sendToTarget();
        }
        public void OnError(String err){
            dataToSend = err;
            this.obtainMessage(EventHandler.ERROR).sendToTarget();
        }

    }
}
