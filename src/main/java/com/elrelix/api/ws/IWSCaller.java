package com.elrelix.api.ws;

import com.elrelix.api.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class IWSCaller {
    protected Logger logger;

    // header
    protected static final String USER_AGENT_HEADER      = "User-Agent";
    protected static final String COOKIE_HEADER          = "Cookie";
    protected static final String ACCEPT_HEADER          = "Accept";
    protected static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    protected static final String CONTENT_TYPE_HEADER    = "Content-Type";
    protected static final String DEVICE_IDENTIFIER_HEADER    = "Device-Identifier";

    protected static final String UTF8_CHARSET = "UTF-8";

    protected static final String SCMB_MEDIA_TYPE = "application/vnd.scmb.generic+json; version=3.0; charset=utf-8";

    protected static final String PATCH_VALUE_HEADER = "PATCH";
    protected static final String PATCH_HEADER = "X-Http-Method-Override";

    protected CacheManager mCacheManager;

    protected String mToken;
    protected String mUserAgent;
    protected HashMap<Thread, DefaultHttpClient> httpClients_;
    protected String mDeviceIdentifier;

    /**
     * The custom interface to follow the progress of the network call
     */
    private NetworkProgressCallback mProgressCallback;

    public IWSCaller() {
        logger = new Logger(WsCaller.class);
    }

    public enum Method {
        GET, POST, PUT, DELETE, PATCH
    }

    /**
     * Add different headers (Content type, user-agent, etc.)
     *
     * @param connection an {@link HttpURLConnection}
     */
    public abstract void addCommonsHeader(HttpURLConnection connection);

    /**
     * Convert an inputStream to a string
     * @param is the input stream
     * @param isGzipped
     * @return {@link String} result
     * @throws IOException
     */
    private static String convertStreamToString(InputStream is, boolean isGzipped) throws IOException {
        BufferedReader reader = null;
        InputStream stream;

        if (isGzipped) {
            stream = new GZIPInputStream(is);
        } else {
            stream = is;
        }

        try {
            reader = new BufferedReader(new InputStreamReader(stream, UTF8_CHARSET));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } finally {
            if (reader != null) reader.close();
            stream.close();
            if (isGzipped) is.close();
        }
    }

    /**
     * Add the data to the header of the connection
     * @param stringEntity {@link StringEntity} data to write
     * @param outputStream an {@link OutputStream} from a {@link HttpURLConnection}
     * @throws IOException
     */
    private void writeDataToConnection(StringEntity stringEntity, OutputStream outputStream) throws IOException {
        InputStream inputStream;
        inputStream = stringEntity.getContent();

        int len = (int) stringEntity.getContentLength();
        int progressPercent;
        int i = 0;

        // Progress monitor, only used if the interface is set
        if (mProgressCallback != null) {
            mProgressCallback.setMaxLength(len);
        }
        byte[] bytes = new byte[len];
        inputStream.read(bytes);

        inputStream.close();

        while (i < len) {
            progressPercent = (int) (((float) i / len) * 100);

            // Progress monitor, only used if the interface is set
            if (mProgressCallback != null) {
                mProgressCallback.setProgressValue(progressPercent);
            }

            if (len - i >= 1024) {
                outputStream.write(bytes, i, 1024);
            } else {
                outputStream.write(bytes, i, len - i);
            }

            i += 1024;
        }

        // Progress monitor, only used if the interface is set
        if (mProgressCallback != null) {
            mProgressCallback.setProgressValue(100);
        }

        outputStream.close();
        outputStream.flush();
    }

    protected WSResponse makeCallForGingerbread(String url, StringEntity stringEntity, Method method) throws APIException {
        return makeCallForGingerbread(url, stringEntity, method, true);
    }

    /**
     * Set the interface to follow the progress of the network call
     *
     * @param callback a {@link NetworkProgressCallback}
     */
    public void setProgressInterface(final NetworkProgressCallback callback) {
        this.mProgressCallback = callback;
    }

    /**
     * Set the token for all new requests
     *
     * @param token the token to set
     */
    public void setToken(String token) {
        this.mToken = token;
    }

    /**
     * Call the WS with all useful methods
     *
     * @param url          URL of resource to access
     * @param stringEntity - data string to send in the body
     * @param method       - method use for the request
     * @param cache        - send the ETag header for GET requests
     * @return - WSResponse
     * @throws APIException
     */
    protected WSResponse makeCallForGingerbread(String url, StringEntity stringEntity, Method method, boolean cache) throws APIException {
        url = url.replace("[]", "%5B%5D");
        HttpURLConnection connection = null;
        URL urlObject;
        String responseBody = null;
        int statusCode = 0;

        try {

            if (method.equals(Method.GET)) {
                InputStream in = mCacheManager.accessCacheData(url, true);

                if (in != null) {
                    return new WSResponse(HttpURLConnection.HTTP_NOT_MODIFIED, convertStreamToString(in, false), new HashMap<String, List<String>>());
                }
            }

            urlObject = new URL(url);

            try {
                connection = (HttpURLConnection) urlObject.openConnection();
            } catch (Exception e) {
                e.printStackTrace();
                throw new APIException(-1, e.getMessage());
            }

            connection.setInstanceFollowRedirects(true);
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(15000);
            connection.setUseCaches(false);
            connection.setDoInput(true);

            if (method.equals(Method.PATCH)) {
                method = Method.POST;
                connection.setRequestProperty(PATCH_HEADER, PATCH_VALUE_HEADER);
            }

            connection.setRequestMethod(method.name());

            addCommonsHeader(connection);

            if ((method == Method.POST || method == Method.PUT)) {
                connection.setRequestProperty(CONTENT_TYPE_HEADER, SCMB_MEDIA_TYPE);
            }

            if (cache) {
                // ETags
                if (method == Method.GET) {
                    mCacheManager.addETagHeader(connection);
                }
            }

            if (stringEntity != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Connection", "Keep-Alive");
                this.writeDataToConnection(stringEntity, connection.getOutputStream());
            }

            try {
                connection.connect();
            } catch (Exception e) {
                e.printStackTrace();
                throw new APIException(-1, e.getMessage());
            }

            if (mProgressCallback != null) {
                mProgressCallback.onResponseReceived();
            }

            statusCode = connection.getResponseCode();

            mCacheManager.saveETagHeader(connection);
            mCacheManager.setExpiration(connection);

            if (statusCode == ErrorCode.NO_CONTENT) {
                responseBody = "";
                return new WSResponse(statusCode, responseBody, connection.getHeaderFields());
            } else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                InputStream in = mCacheManager.accessCacheData(url, false);
                if (in == null) {
                    return makeCallForGingerbread(url, stringEntity, method, false);
                }

                responseBody = convertStreamToString(in, false);
                return new WSResponse(statusCode, responseBody, connection.getHeaderFields());
            }

            String encoding = connection.getContentEncoding();
            try {
                responseBody = convertStreamToString(connection.getInputStream(),
                        encoding != null && encoding.equalsIgnoreCase("gzip"));
            } catch (IOException e) {
                try {
                    responseBody = convertStreamToString(connection.getErrorStream(),
                            encoding != null && encoding.equalsIgnoreCase("gzip"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                    throw new APIException(ErrorCode.CANT_OPEN_RESPONSE_BODY, e1.getMessage());
                }
            }

            mCacheManager.cacheData(responseBody.getBytes(), url);

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new APIException(ErrorCode.TIME_OUT, e.getMessage());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new APIException(ErrorCode.MALFORMED_URL, e.getMessage());
        } catch (ProtocolException e) {
            e.printStackTrace();
            throw new APIException(ErrorCode.PROTOCOL_EXCEPTION, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();

            if (e.getMessage() != null && e.getMessage().contains("authentication")) {
                throw new APIException(ErrorCode.BAD_LOGIN, e.getMessage());
            } else {
                throw new APIException(ErrorCode.NETWORK, e.getMessage());
            }
        }

        return new WSResponse(statusCode, responseBody, connection.getHeaderFields());
    }

    /**
     * Call the WS with all useful methods
     *
     * @param url          URL of resource to access
     * @param stringEntity - data string to send in the body
     * @param method       - method use for the request
     * @return - WSResponse
     * @throws APIException
     */
    public abstract WSResponse makeCall(String url, StringEntity stringEntity, Method method) throws APIException;
}
