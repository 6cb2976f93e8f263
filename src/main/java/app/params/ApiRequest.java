/*
 * Base class for server calls. A subclass passes a command name and parameters to one of the start
 * or send methods, which store them on the instance, make sure a process-wide handshake token is
 * fresh, build the final parameter map and run a Retrofit call through a service cached per
 * timeout. executeCall turns the HTTP reply into an ApiResponse according to its content type.
 * handleResponse copies the parts of that response into protected fields and maps failure codes to
 * a localized errorMessage. sendAsync runs all of this on a new thread, while the start methods
 * run on the caller's thread; onComplete is posted back only when a Handler was captured.
 */
package app.params;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.logic.clientserver.MyMoviesService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.w3c.dom.Document;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import api.response.ResultCode;
import app.api.ApiResponse;
import app.util.LocalizedStrings;
import app.util.Md5Hex;
import settings.AppSettings;
import settings.SettingKey;

public abstract class ApiRequest {

    /**
     * Retrofit services keyed by timeout in milliseconds; each key gets its own OkHttpClient that
     * uses that value for connect, write and read timeouts. The cache is cleared whenever the base
     * URL changes.
     */
    private static final SparseArray services = new SparseArray();
    /** The server address used when the ServerUrl setting is not set. */
    public static final String DEFAULT_SERVER_URL = "https://api.service.example";
    /**
     * Base URL the cached services were built for. It is null until the first getService call, so
     * that call always clears the cache and records the URL.
     */
    private static String servicesBaseUrl = null;
    /**
     * Session token shared by every request: the MD5 sent with the last successful
     * CreateHandShake, added as the handshake parameter of each later call. It stays null until a
     * handshake succeeds.
     */
    private static String handshake = null;
    /**
     * Time of that successful handshake; a token older than 500 seconds is renewed before the next
     * request.
     */
    private static Date handshakeTime = null;
    protected static Callback listener = null;

    /**
     * Set by the start methods just before a request. buildParams reads params and then drops it,
     * so each stored map serves exactly one call.
     */
    private String command;
    private boolean loginRequired;
    private HashMap params;
    /**
     * Captured by sendAsync on the calling thread. The request method posts onComplete through it
     * and then clears it; it stays null when that thread cannot create a Handler, and then no
     * completion callback is posted.
     */
    private Handler handler;

    protected String errorMessage;
    /**
     * When true, a non-image reply is kept as raw text through setToken instead of being parsed as
     * XML.
     */
    public Boolean isJson = false;
    /**
     * Media type for upload bodies; null or empty falls back to form-urlencoded UTF-8.
     */
    protected String contentType = null;
    /**
     * These fields are filled by handleResponse from the last ApiResponse and overwritten on every
     * handled reply, so they are read in onComplete or right after a synchronous start call
     * returns.
     */
    protected String text;
    protected Bitmap bitmap;
    protected Document document;
    protected String info;
    protected String data;
    protected String body;

    protected ApiResponse result;

    /**
     * Makes sure a handshake token no older than 500 seconds exists, running CreateHandShake
     * through the 5000 ms service when one is needed. It returns false and sets errorMessage when
     * that call fails, so the callers skip the real request. A still-fresh token costs no network
     * call.
     */
    private boolean performHandshake() {
        boolean ok = true;
        boolean expired = false;

        if (handshakeTime != null) {
            Date now = new Date();
            long diff = now.getTime() - handshakeTime.getTime();
            // 500*1000 ms is 500 seconds: a token made 499 s ago is reused, and one made 501 s ago
            // is renewed.
            expired = (diff > 500*1000);
        }

        if (handshake == null || expired) {
            HashMap params = createHandshakeParams();
            try {
                ApiResponse result = this.executeCall(getService(5000).request(params));
                if(result.getResultCode() == ResultCode.NO_ERROR){
                    // The token kept is the MD5 this client sent, taken from params, not a value
                    // read from the reply.
                    handshake = (String) params.get("handshake");
                    handshakeTime = new Date();
                }else{
                    //Handle errorMessage, if connectionerror. inform user of which connectionerror it was.
                    if (result.getResultCode() == ResultCode.COMMUNICATION_WITH_SERVER_ERROR) {

                        errorMessage = LocalizedStrings.instance.getConnectionFailedPrompt();
                    } else if (result.getResultCode() == ResultCode.FAILED_PARSE_XML_TO_DOM) {

                        errorMessage = LocalizedStrings.instance.getInvalidServerResponse();
                    } else {

                        errorMessage = result.getErrorMessage();
                    }
                    ok = false;
                }
            }
            catch (Exception e) {
                // An exception thrown while getting the service or running the call also fails the
                // handshake, keeping its raw message.
                ok = false;
                errorMessage = e.getMessage();
            }
        }

        return ok;
    }

    /**
     * Builds the CreateHandShake parameters: 32 random uppercase hex characters as checkcode, and
     * as handshake the MD5 hex of the application id followed by that checkcode. For example, a
     * checkcode of 0A1F… gives md5Hex(applicationId + "0A1F…").
     */
    private HashMap createHandshakeParams() {
        char[] characters = new char[] {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F',
        };

        StringBuilder checkcode = new StringBuilder(32);
        Random r = new Random();
        for(int i = 0; i < 32; i++) {
            checkcode.append(characters[r.nextInt(characters.length)]);
        }

        String applicationId = "YOUR_APPLICATION_ID";
        String hash = Md5Hex.md5Hex(applicationId + checkcode);

        HashMap params = new HashMap(3);
        params.put("applicationid", applicationId);
        params.put("checkcode", checkcode.toString());
        params.put("handshake", hash);
        params.put("command", "CreateHandShake");

        return params;
    }

    public interface Callback {
        void onFinished();
    }

    /**
     * Starting parameters for callers to pass in. For the signature hashes listed below the map is
     * empty; for any other hash it holds confirmed=true and id set to the hash in decimal, so a
     * hash of -5 gives id "-5".
     */
    public static HashMap<String, String> defaultParams() {
        HashMap<String, String> params = new HashMap<>();
        // These client ids get neither the confirmation nor the id parameter
        switch (MyMoviesApp.signatureHash) {
            case 13910893:
            case 1742315539:
            case 147063642:
            case 471644140:
            case -2057219110:
            case -2012046142:
            case 393537591:
                break;
            default:
                params.put("confirmed", "true");
                params.put("id", Integer.toString(MyMoviesApp.signatureHash));
        }

        return params;
    }

    /**
     * Adds the shared fields to the stored map: credentials from AppSettings only when
     * loginRequired, then handshake, locale and command. It then hands the map over and clears
     * this.params so the next call starts from its own map. Keys set here overwrite caller keys of
     * the same name, and with no stored map an empty one is created.
     */
    private Map buildParams() {
        if (params == null) {
            params = new HashMap(4);
        }

        if (loginRequired) {
            AppSettings settings = AppSettings.instance;
            params.put("username", settings.getUsername());
            params.put("password", settings.getPassword());
        }
        // The handshake must already be current, which is why every caller builds the map only
        // after performHandshake has succeeded.
        params.put("handshake", handshake);
        params.put("locale", LocalizedStrings.instance.getLocalizedLocaleName());
        params.put("command", command);

        Map res = params;
        this.params = null;

        return res;
    }

    /**
     * Runs the call on the current thread and always returns an ApiResponse instead of propagating
     * failures. Failures to execute the call or read the body become
     * COMMUNICATION_WITH_SERVER_ERROR with the exception message. A body whose media type contains
     * "image" is decoded as a bitmap; otherwise it is kept as text when isJson is set, or parsed
     * as XML.
     */
    private ApiResponse executeCall(Call call) {
        ApiResponse apiResult = new ApiResponse();
        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            apiResult.setResultCode(ResultCode.COMMUNICATION_WITH_SERVER_ERROR);
            apiResult.setErrorMessage(e.getMessage());
            return apiResult;
        } catch (RuntimeException e) {
            apiResult.setResultCode(ResultCode.COMMUNICATION_WITH_SERVER_ERROR);
            apiResult.setErrorMessage(e.getMessage());
            return apiResult;
        }

        try {
            ResponseBody body = (ResponseBody) response.body();
            // Retrofit gives a null body for non-2xx replies, so HTTP error statuses also end up
            // in this branch.
            if (body == null) {
                apiResult.setResultCode(ResultCode.COMMUNICATION_WITH_SERVER_ERROR);
                apiResult.setErrorMessage("Returned body is null.");
            } else {
                MediaType bodyType = body.contentType();
                // A reply without a Content-Type counts as non-image.
                String contentType = bodyType != null ? bodyType.toString() : "";
                if (contentType.contains("image")) {
                    apiResult.decodeImage(body);
                } else if(isJson){
                    apiResult.setToken(body.string());
                } else {
                    String response_string = body.string();
                    apiResult.parseXml(response_string);
                }
            }

        } catch (IOException e) {
            apiResult.setResultCode(ResultCode.COMMUNICATION_WITH_SERVER_ERROR);
            apiResult.setErrorMessage(e.getMessage());
        }

        return apiResult;
    }

    /**
     * Synchronized because the static cache and its base URL are shared by request threads. The
     * ServerUrl preference is read on every call, so a changed address takes effect on the next
     * request. For example, calls with 5000 and 30000 ms build two clients, and a second 5000 ms
     * call reuses the first.
     */
    private static synchronized MyMoviesService getService(int timeout) {
        String baseUrl = AppSettings.instance.getPreferences().getString(SettingKey.ServerUrl.name(), DEFAULT_SERVER_URL);
        // the services are built for one base URL: a changed ServerUrl setting builds them anew
        if (!baseUrl.equals(servicesBaseUrl)) {
            ApiRequest.services.clear();
            servicesBaseUrl = baseUrl;
        }
        MyMoviesService service = (MyMoviesService) ApiRequest.services.get(timeout);
        if (service == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            OkHttpClient client = builder.connectTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS).build();
            Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(client).build();
            service = retrofit.create(MyMoviesService.class);
            ApiRequest.services.put(timeout, service);
        }
        return service;
    }

    /**
     * POSTs the file as the body together with the built parameters. It then posts onComplete when
     * a handler exists, also when the handshake failed, so onComplete has to check errorMessage.
     */
    private void uploadFile(File file, int timeout) {
        if (performHandshake()) {
            final RequestBody requestFile;
            String mediaType = !TextUtils.isEmpty(contentType) ? contentType
                    : "application/x-www-form-urlencoded;charset=UTF-8";
            requestFile = RequestBody.create(MediaType.parse(mediaType), file);
            handleResponse(getService(timeout).postRequest(buildParams(), requestFile));
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onComplete();
                    // Cleared after use so that a later synchronous start call on the same
                    // instance does not post onComplete a second time.
                    handler = null;
                }
            });
        }
    }

    /**
     * Same flow as uploadFile, with a string as the body.
     */
    private void uploadString(String string, int timeout) {
        if (performHandshake()) {
            final RequestBody requestFile;
            String mediaType = !TextUtils.isEmpty(contentType) ? contentType
                    : "application/x-www-form-urlencoded;charset=UTF-8";
            requestFile = RequestBody.create(MediaType.parse(mediaType), string);
            handleResponse(getService(timeout).postRequest(buildParams(), requestFile));
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onComplete();
                    handler = null;
                }
            });
        }
    }

    /**
     * One plain request: the handshake, then the call with the built parameters, then the
     * completion post.
     */
    private void sendRequest(int timeout) {
        if (performHandshake()) {
            Call<ResponseBody> call = getService(timeout).request(buildParams());
            handleResponse(call);
        }
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onComplete();
                    handler = null;
                }
            });
        }
    }

    /**
     * Runs the call and copies every part of the ApiResponse into the instance fields whether or
     * not it succeeded, so values from an earlier reply never linger. errorMessage becomes null
     * only on NO_ERROR. Connection and XML failures get localized prompts, and other codes keep
     * the server's message.
     */
    private void handleResponse(Call<ResponseBody> call) {
        result = executeCall(call);
        body = result.getBody();
        document = result.getDocument();
        text = result.getToken();
        bitmap = result.getImage();
        info = result.getSyncedDate();
        data = result.getNoChangeMessage();

        if(result.getResultCode() == ResultCode.NO_ERROR){
            errorMessage = null;
        }else {
            if(result.getResultCode() == ResultCode.COMMUNICATION_WITH_SERVER_ERROR){

                errorMessage = LocalizedStrings.instance.getConnectionFailedPrompt();
            }else if(result.getResultCode() == ResultCode.FAILED_PARSE_XML_TO_DOM){

                errorMessage = LocalizedStrings.instance.getInvalidServerResponse();
            }else{

                errorMessage = result.getErrorMessage();
            }
        }
    }

    protected abstract void onComplete();

    public static void setListener(Callback callback) {
        listener = callback;
    }

    /**
     * Stores the caller's map as this request's parameters and turns null values into empty
     * strings in place, so the caller's own map changes. Replacing the values of existing keys
     * during iteration is allowed because the key set does not change. A null map stays null, and
     * buildParams then starts an empty one.
     */
    private void fillEmptyParams(HashMap params) {
        this.params = params;
        if (params != null) {
            for (Object key : this.params.keySet()) {
                if (this.params.get(key) == null) {
                    this.params.put(key, "");
                }
            }
        }
    }

    /**
     * Creates the Handler first, on the calling thread, so that onComplete later runs there. On a
     * thread without a Looper the constructor throws; the request then still runs, but no callback
     * follows. The request itself runs on a new thread named sendAsynchronousRequest.
     */
    protected void sendAsync(String command, HashMap params, boolean loginRequired, final int timeout) {
        try {
            handler = new Handler();
        } catch (Exception e) {
            handler = null;
        }
        this.command = command;
        this.loginRequired = loginRequired;
        fillEmptyParams(params);

        Thread thread = new Thread(null, new Runnable() {
            @Override
            public void run() {
                sendRequest(timeout);
            }
        }, "sendAsynchronousRequest");

        thread.start();
    }

    /**
     * The start methods block the caller until the reply is handled, so the result fields are
     * ready as soon as they return.
     */
    protected void startFileUpload(String command, HashMap params, File file, boolean loginRequired, int timeout) {
        this.command = command;
        this.loginRequired = loginRequired;
        fillEmptyParams(params);
        uploadFile(file, timeout);
    }

    protected void startStringUpload(String command, HashMap params, String string, boolean loginRequired, int timeout) {
        this.command = command;
        this.loginRequired = loginRequired;
        fillEmptyParams(params);
        uploadString(string, timeout);
    }

    protected void startRequest(String command, HashMap params, boolean loginRequired, int timeout) {
        this.command = command;
        this.loginRequired = loginRequired;
        fillEmptyParams(params);
        sendRequest(timeout);
    }
}
