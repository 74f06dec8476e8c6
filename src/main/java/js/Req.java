package js;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class Req {

    private final String basicAuth; // request header 請求/回應標頭設定
    private final String crlf = "\r\n";
    private final String twoHyphens = "--";
    private final String boundary = "*****";
    private boolean logging = true; // request log 紀錄請求/回應
    /**
     * failed, responseCode, responseMessage and responseHeaders are overwritten by each call and
     * describe only the most recent response.
     */
    private boolean failed = false; // response 錯誤
    private String cookies = null; // request header 請求/回應標頭設定
    private String apiKey = null; // request header 請求/回應標頭設定
    private String xcsrf = null; // request header 請求/回應標頭設定

    // 請求
    private int responseCode;
    private String responseMessage;
    private Map<String, String> requestHeaders; // 請求的標頭
    // 回應
    private Map<String, List<String>> responseHeaders; // 回應的標頭

    // request constructor 建構式 初始變數
    public Req() {
        logging = false;
        // -1 means no response has been received yet.
        responseCode = -1;
        responseMessage = null;
        basicAuth = null;
        requestHeaders = null;
        // setFollowRedirects is static, so this turns off redirects for every HttpURLConnection in
        // the JVM. A 3xx is then returned as it is and counts as success below.
        HttpsURLConnection.setFollowRedirects(false);
    }

    // request constructor 建構式 初始變數
    public Req(boolean logging) {
        this.logging = logging;
        responseCode = -1;
        responseMessage = null;
        basicAuth = null;
        requestHeaders = null;
        HttpsURLConnection.setFollowRedirects(false);
    }

    // request constructor 建構式 初始變數
    public Req(String usernamePassword) {
        logging = false;
        responseCode = -1;
        responseMessage = null;
        // Expects "user:password". The result is sent as-is in the Authorization header on every
        // request.
        byte[] encodedBytes = Base64.getEncoder().encode(usernamePassword.getBytes(StandardCharsets.UTF_8));
        basicAuth = "Basic " + new String(encodedBytes); // 基本認證
        requestHeaders = null;
        HttpsURLConnection.setFollowRedirects(false);
    }

    // request constructor 建構式 初始變數
    public Req(String usernamePassword, boolean logging) {
        this.logging = logging;
        responseCode = -1;
        responseMessage = null;
        byte[] encodedBytes = Base64.getEncoder().encode(usernamePassword.getBytes(StandardCharsets.UTF_8));
        basicAuth = "Basic " + new String(encodedBytes); // 基本認證
        requestHeaders = null;
        HttpsURLConnection.setFollowRedirects(false);
    }

    // request 有無錯誤
    public boolean failed() {
        return failed;
    }

    // response 代碼
    public int getResCode() {
        return responseCode;
    }

    // response 回應訊息
    public String getResMessage() {
        return responseMessage;
    }

    // request 請求的標頭
    public Map<String, String> getReqHeaders() {
        return requestHeaders;
    }

    // request 請求的標頭 設定
    public void setReqHeaders(Map<String, String> requestHeaders) {
        // The map is kept by reference, so later changes to it affect every following request.
        this.requestHeaders = requestHeaders;
    }

    // request 請求的標頭 重置
    public void resetReqHeaders() {
        this.requestHeaders = null;
    }

    // response 回應的標頭
    public Map<String, List<String>> getResHeaders() {
        return responseHeaders;
    }

    // request logging get 啟用/停用 回應 log
    public boolean getLogging() {
        return logging;
    }

    // request logging set 啟用/停用 回應 log
    public Req setLogging(boolean logging) {
        this.logging = logging;
        return this;
    }

    // request cookies get 取得
    public String getCookies() {
        return cookies;
    }

    // request cookies set 設定
    public Req setCookies(String cookies) {
        this.cookies = cookies;
        return this;
    }

    // request cookies reset 重置
    public Req resetCookies() {
        this.cookies = null;
        return this;
    }

    // request XCSRF get 取得
    public String getXcsrf() {
        return xcsrf;
    }

    // request XCSRF set 設定
    public Req setXcsrf(String xcsrf) {
        this.xcsrf = xcsrf;
        return this;
    }

    // request XCSRF reset 重置
    public Req resetXcsrf() {
        this.xcsrf = null;
        return this;
    }

    // request api key get 取得
    public String getApiKey() {
        return apiKey;
    }

    // request api key set 設定
    public Req setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    // request api key reset 重置
    public Req resetApiKey() {
        this.apiKey = null;
        return this;
    }

//Request function start

    /**
     * Byte array request 請求
     */
    public byte[] requestBytes(String url, String method) throws MalformedURLException, ProtocolException, IOException, UnsupportedEncodingException {
        HttpURLConnection client = getClient(url, method, null);
        return responseOutputBytes(client);
    }

    /**
     * GET string request 請求
     */
    public String get(String url) throws MalformedURLException, ProtocolException, IOException, UnsupportedEncodingException {
        return request(url, "GET");
    }

    /**
     * GET byte array request 請求
     */
    public byte[] getBytes(String url) throws MalformedURLException, ProtocolException, IOException, UnsupportedEncodingException {
        return requestBytes(url, "GET");
    }

    /**
     * DELETE string request 請求
     */
    public String delete(String url) throws MalformedURLException, ProtocolException, IOException, UnsupportedEncodingException {
        return request(url, "DELETE");
    }

    /**
     * Multipart Post request 請求
     */
    public String post(String url, File file, String fileName, String contentName) throws MalformedURLException, ProtocolException, IOException, UnsupportedEncodingException {
        return request(url, "POST", file, fileName, contentName);
    }

    /**
     * Post string request 請求
     */
    public String post(String url, String jsonString, String contentType) throws MalformedURLException, ProtocolException, IOException, UnsupportedEncodingException {
        return request(url, "POST", jsonString, contentType);
    }

    /**
     * GET/DELETE string request 請求
     */
    public String request(String url, String method) throws MalformedURLException, ProtocolException, IOException, UnsupportedEncodingException {
        HttpURLConnection client = getClient(url, method, null);
        return responseOutput(client);
    }

    /**
     * Multipart request POST 請求
     */
    public String request(String url, String method, File file, String fileName, String contentName) throws MalformedURLException, ProtocolException, IOException {
        // The boundary is fixed, so the file bytes must not contain a line "--*****". Otherwise
        // the receiver ends the part early.
        HttpURLConnection client = getClient(url, method, "multipart/form-data;boundary=" + boundary);
        client.setUseCaches(false);
        // setDoOutput has to be called before getOutputStream, or the output stream cannot be
        // opened.
        client.setDoOutput(true);
        client.setRequestProperty("Cache-Control", "no-cache");
        // Reads the whole file into memory first, so an unreadable file opens no stream.
        byte[] fileBytes = Files.readAllBytes(file.toPath());
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        out.writeBytes(twoHyphens + boundary + crlf);
        out.writeBytes("Content-Disposition: form-data; name=\"" + contentName + "\";filename=\"" + fileName + "\"" + crlf);
        out.writeBytes(crlf);
        out.write(fileBytes);
        out.writeBytes(crlf);
        // The closing delimiter is the boundary with "--" on both sides, e.g. "--*****--".
        out.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
        out.flush();
        out.close();
        return responseOutput(client);
    }


    /**
     * POST/String/PUT string request 請求
     */
    public String request(String url, String method, String jsonString, String contentType) throws MalformedURLException, ProtocolException, UnsupportedEncodingException, IOException {
        HttpURLConnection client = getClient(url, method, contentType);
        // appending JSON String
        if (jsonString != null && jsonString.length() > 0) {
            client.setDoOutput(true);
            OutputStream outputStream = client.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
            writer.write(jsonString);
            writer.flush();
            writer.close();
            outputStream.close();
        }
        // Logs "null" when no body was passed.
        if (logging) System.out.println("\t" + jsonString); // request body
        return responseOutput(client);
    }

    /**
     * String response 回應
     */
    private String responseOutput(HttpURLConnection client) throws UnsupportedEncodingException, IOException {
        // For requests that already opened the output stream, the connection is open and this call
        // does nothing.
        client.connect();
        responseCode = client.getResponseCode();
        responseMessage = client.getResponseMessage(); // 回應訊息
        if (logging) {
            System.out.print("\t" + responseCode);
            if (responseMessage != null) System.out.print(" " + responseMessage);
            System.out.println("");
        }
        // read response
        StringBuilder output = new StringBuilder();
        InputStreamReader isr;
        // Codes 100 to 399 read the body from the input stream. Any other code, including -1,
        // reads it from the error stream and sets failed; an error with no body reads as empty.
        if (100 <= responseCode && responseCode <= 399) {
            isr = new InputStreamReader(client.getInputStream(), "UTF-8"); // success
            failed = false;
        } else {
            isr = new InputStreamReader(Objects.requireNonNullElse(client.getErrorStream(), InputStream.nullInputStream()), "UTF-8"); // error
            failed = true;
        }
        BufferedReader br = new BufferedReader(isr);
        // readLine strips the original line endings, so CRLF comes back as "\n" and a trailing
        // "\n" is always added. An empty body returns "".
        for (String line; (line = br.readLine()) != null; ) output.append(line + "\n");
        // Headers are kept only after the body has been read, so the map reflects the latest
        // completed call.
        this.responseHeaders = client.getHeaderFields(); // 回應的標頭
        client.disconnect();
        return output.toString();
    }

    /**
     * Byte array Response 回應
     */
    private byte[] responseOutputBytes(HttpURLConnection client) throws IOException {
        client.connect();
        responseCode = client.getResponseCode();
        responseMessage = client.getResponseMessage(); // 回應訊息
        if (logging) {
            System.out.print("\t" + responseCode);
            if (responseMessage != null) System.out.print(" " + responseMessage);
            System.out.println("");
        }
        // read response
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream input;
        if (100 <= responseCode && responseCode <= 399) {
            input = new BufferedInputStream(client.getInputStream()); // success
            failed = false;
        } else {
            input = new BufferedInputStream(Objects.requireNonNullElse(client.getErrorStream(), InputStream.nullInputStream())); // error
            failed = true;
        }
        int nRead;
        // Copies in 1024-byte chunks until read returns -1.
        byte[] data = new byte[1024];
        while (-1 != (nRead = input.read(data))) output.write(data, 0, nRead);
        output.close();
        input.close();
        this.responseHeaders = client.getHeaderFields(); // 回應的標頭
        client.disconnect();
        return output.toByteArray();
    }

    /**
     * 判別網址 request method 請求型態
     */
    private HttpURLConnection getClient(String url, String method, String contentType) throws MalformedURLException, IOException, ProtocolException {
        // 判別網址 URL client 連接
        HttpURLConnection client;
        if (url.length() >= 5 && url.charAt(4) == 's') { // https SSL security 安全性
            client = (HttpsURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        } else { // URL http or https https安全性
            client = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        }
        // 請求的標頭 request header
        if (requestHeaders != null) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                client.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // These headers are set after the custom requestHeaders, so they replace any entry of the
        // same name from that map. The same holds for Content-Type, Cookie, Authorization,
        // x-api-key and X-CSRF-TOKEN below.
        client.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.108 Safari/537.36");
        client.setRequestProperty("Connection", "Keep-Alive");
        // The multipart request sets this back to false after getClient returns.
        client.setUseCaches(true);

        // HttpURLConnection throws ProtocolException for a method it does not support, so method
        // must be one of its standard verbs.
        client.setRequestMethod(method); // request method 請求型態

        // 請求的標頭 request header 類型(json,xml,etc)
        if (contentType != null && contentType.length() > 0)
            client.setRequestProperty("Content-Type", contentType);
        // 請求的標頭 request header cookies
        if (cookies != null && cookies.length() > 0)
            client.setRequestProperty("Cookie", cookies);
        // 請求的標頭 request header basic auth 基本認證
        if (basicAuth != null)
            client.setRequestProperty("Authorization", basicAuth);
        // 請求的標頭 request header apikey
        if (apiKey != null && apiKey.length() > 0)
            client.setRequestProperty("x-api-key", apiKey);
        // 請求的標頭 request header xcsrf
        if (xcsrf != null && xcsrf.length() > 0)
            client.setRequestProperty("X-CSRF-TOKEN", xcsrf);

        return client;
    }

    // 網頁ssl 認證 set 使用平台預設驗證
    public static void disableSSL() {
        // Despite the name, this installs the platform's default trust managers, built from a null
        // KeyStore. It is a static default, so it applies to every HttpsURLConnection opened
        // afterwards.
        SSLContext sslcontext = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            sslcontext = SSLContext.getInstance("SSL");
            sslcontext.init(null, trustManagers, new SecureRandom());
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }
        // sslcontext is only non-null if the try block completed.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
    }
}
