/*
 * Sends GET commands to a device at a configurable host and parses its XML replies, one at a time
 * in queue order. enqueue adds up to five pending requests and starts a worker thread if none is
 * running. The worker takes each request, builds the URL with the client date and check code,
 * fetches and parses the reply in processRequest, and posts the outcome to the ResultListener on
 * the thread that created this client. A failure is reported for that request through onError, and
 * every still-queued request is dropped.
 */
package app.params;

import android.os.Handler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.util.LocalizedStrings;
import app.util.Md5Hex;
import settings.AppSettings;

public class XmlRequestClient {

    private String host;
    /**
     * Set once in the constructor, so every request sends this same date and its MD5 check.
     */
    private String clientDate;
    private String clientCheck;
    /**
     * Pending requests, capped at five; enqueue and the worker take its own lock before touching
     * it.
     */
    private ArrayList queue = new ArrayList(5);
    /**
     * The running worker, or null. Only posts on the handler thread reset it, and enqueue starts a
     * new worker when it is null.
     */
    private Thread thread;
    /**
     * Created in the constructor, so the client must be built on a thread with a Looper. All
     * listener calls and the worker's bookkeeping run through it.
     */
    private Handler handler = new Handler();
    private ResultListener listener;
    private DocumentBuilder documentBuilder;

    public XmlRequestClient(ResultListener listener) {
        this.listener = listener;
        updateClientCheck();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Reject DOCTYPE declarations so no external entities are resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
        }
        // When no builder can be made, documentBuilder stays null.
        try {
            documentBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
        }
    }

    /**
     * Tries openSource up to four times (indexes 0 to 3) and returns the first stream obtained, or
     * null when every attempt failed.
     */
    private InputSource fetchSource(URL url) {
        InputSource inputSource = null;
        for (int index = 0; index <= 3; ++index) {
            inputSource = openSource(url);
            if (inputSource != null) {
                break;
            }
        }
        return inputSource;
    }

    /**
     * Formats the current time as MM/dd/yyyy HH:mm:ss and hashes it behind a fixed prefix; the
     * pair goes into every URL as clientdate and clientcheck.
     */
    private void updateClientCheck() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        clientDate = dateFormat.format(new Date());
        clientCheck = Md5Hex.md5Hex("YOUR_CLIENT_SALT" + this.clientDate);
    }

    /**
     * Collects every <param name value> pair into one map, then decides the result by command.
     * status gives a one-map list, with custombuttons added when present; listcustombuttons gives
     * one map per Button child; any other command with a Response element gives null; a reply
     * without Response gives the one-map list. A failed command_status, or a Response with status
     * failed, throws with the server's text.
     */
    private ArrayList parseResponse(String command, Document response) throws Exception {
        ArrayList resultList;
        if (response == null) {
            throw new Exception(LocalizedStrings.instance.getConnectionDuneFailedPrompt());
        }
        String errorMessage = null;
        HashMap result = new HashMap();

        try {
            NodeList params = response.getElementsByTagName("param");
            for (int index = 0; index < params.getLength(); ++index) {
                final Node param = params.item(index);
                // A param lacking name or value throws NullPointerException, which is caught below
                // and treated as a malformed reply.
                result.put(param.getAttributes().getNamedItem("name").getNodeValue(), param.getAttributes().getNamedItem("value").getNodeValue());
            }

            if ("failed".equals(result.get("command_status"))) {
                errorMessage = (String) result.get("error_description");
                if (errorMessage == null) {
                    errorMessage = LocalizedStrings.instance.getUnknownError();
                }
            }
            NodeList responses = response.getElementsByTagName("Response");
            if (responses != null && responses.getLength() > 0) {
                Node responseItem = responses.item(0);
                Node statusNode = responseItem.getAttributes().getNamedItem("status");
                if (statusNode != null && "failed".equals(statusNode.getNodeValue())) {
                    // The error text is the first child of Response: <Response
                    // status="failed">Busy</Response> throws Busy, overriding any param error.
                    errorMessage = responseItem.getFirstChild().getNodeValue();
                }
                if ("status".equals(command)) {
                    Node buttonsNode = responseItem.getAttributes().getNamedItem("custombuttons");
                    if (buttonsNode != null) {
                        result.put("custombuttons", buttonsNode.getNodeValue());
                    }
                    resultList = new ArrayList();
                    resultList.add(result);
                } else if ("listcustombuttons".equals(command)) {
                    ArrayList<Map> buttons = new ArrayList<>();
                    NodeList buttonsNode = responseItem.getChildNodes();
                    int count = buttonsNode.getLength();
                    for (int i = 0; i < count; i++) {
                        Node button = buttonsNode.item(i);
                        // Buttons lacking Name, Label or Group are skipped through the
                        // NullPointerException catch without failing the whole list.
                        if ("Button".equalsIgnoreCase(button.getNodeName())) {
                            try {
                                Map buttonMap = new HashMap();
                                String name     = button.getAttributes().getNamedItem("Name" ).getNodeValue();
                                String label    = button.getAttributes().getNamedItem("Label").getNodeValue();
                                String group    = button.getAttributes().getNamedItem("Group").getNodeValue();
                                buttonMap.put("Name",       name);
                                buttonMap.put("Label",      label);
                                buttonMap.put("Group",      group);
                                buttons.add(buttonMap);
                            } catch (NullPointerException e) {
                            }
                        }
                    }
                    resultList = buttons;
                } else {
                    resultList = null;
                }
            } else {
                resultList = new ArrayList();
                resultList.add(result);
            }
        } catch (NullPointerException exception) {
            throw new Exception(LocalizedStrings.instance.getConnectionDuneFailedPrompt());
        }
        if (errorMessage != null) {
            throw new Exception(errorMessage);
        } else {
            return resultList;
        }
    }

    /**
     * Builds one of two URL forms. A request with cmd and no command goes to /cgi-bin/do; one with
     * command goes to the root path, with the stored username and password added. The routing key
     * is removed from params before the rest are appended URL-encoded, and null values are
     * skipped. The parsed result is stored on the request and onResult is posted; failures throw
     * so that the worker stops the queue.
     */
    private void processRequest(final Request request) throws Exception {
        StringBuilder url = null;
        String commandName;
        if (request.params.get("command") == null) {
            commandName = (String) request.params.get("cmd");
            request.commandName = commandName;
            // clientDate is encoded because it contains a space, slashes and colons; host and
            // commandName are inserted as they are.
            url = new StringBuilder(String.format("http://%1$s/cgi-bin/do?cmd=%2$s&clientdate=%3$s&clientcheck=%4$s", host, commandName, URLEncoder.encode(clientDate), clientCheck));
            request.params.remove("cmd");
        } else {
            commandName = (String) request.params.get("command");
            request.commandName = commandName;
            url = new StringBuilder(String.format("http://%1$s/?command=%2$s&clientdate=%3$s&clientcheck=%4$s", host, commandName, URLEncoder.encode(clientDate), clientCheck));
            request.params.remove("command");
            // Add username/password
            String username = AppSettings.instance.getUsername();
            String password = AppSettings.instance.getPassword();
            request.params.put("username", username);
            // These writes change the caller's map, because Request keeps that map without copying
            // it.
            request.params.put("password", password);
        }

        // Encode all the parameters and add to URL
        for (Object key : request.params.keySet()) {
            try {
                String value = (String) request.params.get(key);
                if (value != null) {
                    url.append("&" + key + "=" + URLEncoder.encode(value, "UTF-8"));
                }
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        try {
            InputSource source = fetchSource(new URL(url.toString()));
            if (source == null) {
                throw new Exception(LocalizedStrings.instance.getConnectionDuneFailedPrompt());
            } else {
                Document document = documentBuilder.parse(source);
                // Read after the URL is built, so commandstring has also been sent as a query
                // parameter.
                final String params = (String) request.params.get("commandstring");
                if ("sendremotebridgedevicecommand".equals(request.commandName)) {
                    // For a bridge command the parser is chosen from commandstring minus its first
                    // four characters, so abcdstatus is parsed as status.
                    request.commandName = params.substring(4);
                }
                final ArrayList dataSet = parseResponse(request.commandName, document);
                request.result = dataSet;
            }
        } catch (Exception e) {
            request.result = null;

            // Failures of the status command are always reported with the generic connection
            // prompt; other commands keep their own message.
            if(request.commandName != null){
                if (request.commandName.equals("status")) {
                    throw new Exception(LocalizedStrings.instance.getConnectionDuneFailedPrompt());
                }
                else{
                    throw e;
                }
            }
            else{
                throw e;
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(request);
                }
            }
        });
    }

    /**
     * Drains the queue on a background thread named BackgroundRequest. It takes the head under the
     * queue lock and processes it outside the lock, so enqueue is not blocked during network time.
     * Once the queue is empty it posts to the handler, which starts a new worker if a request
     * arrived meanwhile or else clears thread; enqueue sees thread as non-null until then, so no
     * request is left without a worker.
     */
    private void startWorker() {
        thread = new Thread(null, new Runnable() {
            // Remembered so the catch block can tell the listener which request failed.
            Request current = null;

            @Override
            public void run() {
                try {
                    while (true) {
                        Request r;
                        synchronized (queue) {
                            if (queue.size() == 0) {
                                break;
                            }
                            r = (Request) queue.get(0);
                            queue.remove(0);
                        }
                        current = r;
                        processRequest(r);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (queue.size() > 0) {
                                startWorker();
                            } else {
                                thread = null;
                            }
                        }
                    });
                }
                catch (Exception e) {
                    final String message = e.getMessage();
                    final Request failedRequest = current;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(failedRequest, message);
                            }
                            // One failure discards every remaining queued request, not only the
                            // failed one.
                            queue.clear();
                            thread = null;
                        }
                    });
                }
            }
        }, "BackgroundRequest");
        thread.start();
    }

    /**
     * Only the connect timeout is set, to 3000 ms. An IOException yields null so that fetchSource
     * can retry.
     */
    private InputSource openSource(URL url) {
        InputSource inputSource = null;
        try {
            URLConnection urlConnection = url.openConnection();
            urlConnection.setConnectTimeout(3000);
            inputSource = new InputSource(urlConnection.getInputStream());
        } catch (IOException e) {
        }
        return inputSource;
    }

    /**
     * Adds a request unless five are already waiting, in which case the new one is dropped without
     * notice. The thread check runs outside the lock, on the caller's thread.
     */
    public void enqueue(HashMap params) {
        synchronized (queue) {
            if (queue.size() >= 5) {
                return;
            }

            queue.add(new Request(params));
        }

        if (thread == null) {
            startWorker();
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    public interface ResultListener {
        void onError(Request request, String msg);

        void onResult(Request request);
    }

    /**
     * params holds the caller's own map, because the assignment replaces the empty map created
     * just before it. commandName and result are filled by processRequest, and result is null
     * after a failure.
     */
    public class Request {
        public HashMap params;
        public String commandName;
        public ArrayList result;

        public Request(HashMap params) {
            this.params = new HashMap();
            this.commandName = "";
            this.result = new ArrayList();
            this.params = params;
        }
    }

}
