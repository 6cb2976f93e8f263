/*
 * Sends a command to a remote HTTP server and turns its XML reply into a list of string maps. The
 * caller's parameter map is read for ip, port and command, and the rest becomes query arguments,
 * together with stored credentials and a per-instance date and hash. execute builds the URL, opens
 * it with retries, parses and checks the reply, then maps it by status or command in parseResults.
 * The fields parameters, command, results and errorMessage are shared between the calling or
 * background thread and the Runnables posted to the Handler, which call the listener.
 */
package app.params;

import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import app.util.LocalizedStrings;
import app.util.Md5Hex;
import settings.AppSettings;

public class RemoteCommandClient {

    /**
     * Callbacks run through the Handler, so they run on the thread that built the instance with a
     * listener.
     */
    public interface ResponseListener {
        void onError(String message, String command);

        /**
         * Each element is a HashMap; which keys it holds depends on the command, as parseResults
         * shows.
         */
        void onResults(ArrayList results);
    }

    /**
     * Set by execute, returned by sendSync, and set back to null once posted to a listener.
     */
    private ArrayList results;
    /**
     * Fixed at construction, so every request from one instance sends the same date and check
     * value.
     */
    private String clientDate;
    private String clientCheck;
    /**
     * The caller's own map: execute adds username and password and removes ip, port and command
     * from it.
     */
    private HashMap parameters;
    /**
     * Kept after the request so that parseResults and onError know which command was sent.
     */
    private String command;
    private String errorMessage;

    /**
     * Only the listener constructor creates it; with the no-arg constructor nothing is posted.
     */
    private Handler handler;

    private DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

    {
        // Responses come from the network: refuse DOCTYPE declarations and entity expansion.
        try {
            // A parser without this feature throws here; the catch lets construction go on with
            // only entity expansion turned off.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        documentBuilderFactory.setExpandEntityReferences(false);
    }

    private ResponseListener listener;

    public RemoteCommandClient() {
        initClientInfo();
    }

    /**
     * Compares dotted numeric versions part by part. Missing source parts count as 0, and source
     * parts beyond the target's length are ignored: "1.2" vs "1.2.0" gives true, "1.10" vs "1.9"
     * gives true because 10 > 9. An empty or null source gives false, and a non-numeric part
     * throws NumberFormatException.
     */
    public static boolean isVersionAtLeast(String sourceVersion,
                                           String targetVersion) {
        if (TextUtils.isEmpty(sourceVersion))
            return false;

        String[] tokens = sourceVersion.split("\\.");
        String[] targetTokens = targetVersion.split("\\.");
        for (int i = 0; i < targetTokens.length; i++) {
            int sourceToken = i < tokens.length ? Integer.parseInt(tokens[i]) : 0;
            int targetToken = Integer.parseInt(targetTokens[i]);
            if (sourceToken < targetToken)
                return false;
            else if (sourceToken > targetToken)
                return true;
        }
        // All compared parts are equal, which counts as at least the target.
        return true;
    }

    /**
     * Makes up to three attempts and returns the first non-null source, or null if all three fail.
     */
    private InputSource openSourceWithRetries(URL url) {
        InputSource result = null;
        for (int i = 0; i < 3; i++) {
            result = openSource(url);
            if (result != null) return result;
        }
        return null;
    }

    private void initClientInfo() {
        // Uses the device's default time zone and locale; the spaces, slashes and colons are
        // URL-encoded in execute.
        clientDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
        // Hash of a shared salt and the client date, checked by the server
        clientCheck = Md5Hex.md5Hex("CLIENT_CHECK_SALT" + clientDate);
    }

    /**
     * Only reached after checkResponse has confirmed a Response element exists. A "selectoption"
     * status is tested before any command, and a command without a branch here yields null.
     */
    private ArrayList parseResults(Document document) {
        NodeList responseNodeList = document.getElementsByTagName("Response");
        Node response = responseNodeList.item(0);
        ArrayList result = null;

        Node statusNode = response.getAttributes().getNamedItem("status");
        String status = statusNode != null ? statusNode.getNodeValue() : null;

        if ("selectoption".equals(status)) {
            result = new ArrayList();
            NodeList discs = response.getChildNodes();
            int s = discs.getLength();
            for (int i = 0; i < s; i++) {
                Node disc = discs.item(i);
                // A Disc without a Number or Name attribute throws NullPointerException on
                // getNamedItem(...).getNodeValue() and is skipped by the catch.
                if ("Disc".equalsIgnoreCase(disc.getNodeName()))
                    try {
                        HashMap discInfo = new HashMap();
                        String number = disc.getAttributes().getNamedItem("Number").getNodeValue();
                        String name =
                                disc.getAttributes().getNamedItem("Name").getNodeValue();
                        discInfo.put("Number", number);
                        discInfo.put("Name", name);
                        result.add(discInfo);
                    } 
                    catch (NullPointerException e) {}
            }            
        } 
        else if ("ping".equals(command) || "pingData".equals(command)) {
            result = new ArrayList(3);
            HashMap hashMap = new HashMap();
            hashMap.put(command, "pong");
            Node version = response.getAttributes().getNamedItem("version");
            if (version != null) hashMap.put("version", version.getNodeValue());

            Node product = response.getAttributes().getNamedItem("product");
            if (product != null) hashMap.put("product", product.getNodeValue());

            Node custombuttons = response.getAttributes().getNamedItem("custombuttons");
            if (custombuttons != null) hashMap.put("custombuttons", custombuttons.getNodeValue());

            result.add(hashMap);
        } 
        else if ("StartWindowsMediaCenter".equals(command)) {
            result = new ArrayList(1);
            HashMap hashMap = new HashMap();
            hashMap.put("StartWindowsMediaCenter", "");
            result.add(hashMap);
        }         
        else if ("sendkey".equals(command) && "Power".equals(parameters.get("key"))) {
            result = new ArrayList(1);
            HashMap hashMap = new HashMap();
            hashMap.put("Power", "");
            result.add(hashMap);
        } 
        else if ("listcustombuttons".equals(command)) {
            // The first element is the marker map; the button maps follow in document order.
            result = new ArrayList();
            HashMap hashMap = new HashMap();
            hashMap.put("listcustombuttons", "");
            result.add(hashMap);

            NodeList buttons = response.getChildNodes();
            int s = buttons.getLength();
            for (int i = 0; i < s; i++) {
                Node button = buttons.item(i);
                // Buttons lacking Name, Label or Group are skipped through the
                // NullPointerException catch.
                if ("Button".equalsIgnoreCase(button.getNodeName()))
                    try {
                        HashMap buttonInfo = new HashMap();
                        String name = button.getAttributes().getNamedItem("Name").getNodeValue();
                        String label = button.getAttributes().getNamedItem("Label").getNodeValue();
                        String buttonGroup = button.getAttributes().getNamedItem("Group").getNodeValue();
                        buttonInfo.put("Name", name);
                        buttonInfo.put("Label", label);
                        buttonInfo.put("Group", buttonGroup);
                        result.add(buttonInfo);
                    } catch (NullPointerException e) {

                    }
            }
        } 
        else if ("listremotebridgedevices".equals(command)) {
            result = new ArrayList();
            NodeList devices = response.getChildNodes();
            int s = devices.getLength();
            for (int i = 0; i < s; i++) {
                Node device = devices.item(i);
                if ("Device".equalsIgnoreCase(device.getNodeName()))
                    try {
                        HashMap deviceInfo = new HashMap();
                        String name = device.getAttributes().getNamedItem("Name").getNodeValue();
                        String type = device.getAttributes().getNamedItem("Type").getNodeValue();
                        deviceInfo.put("Name", name);
                        deviceInfo.put("Type", type);
                        result.add(deviceInfo);
                    } catch (NullPointerException e) {

                    }
            }
        }
        return result;
    }

    /**
     * A null document, a missing Response element or a failed reply with no child all end as the
     * localized connection-failed message. A reply with status "failed" throws with the text of
     * its first child.
     */
    private void checkResponse(Document doc) throws Exception {
        if (doc == null)
            throw new Exception(LocalizedStrings.instance.getConnectionWmcFailedPrompt());
        String error = null;
        try {
            Node response = doc.getElementsByTagName("Response").item(0);
            Node statusNode = response.getAttributes().getNamedItem("status");
            if (statusNode != null && "failed".equals(statusNode.getNodeValue())) {
                error = response.getFirstChild().getNodeValue();
            }
        } 
        catch (NullPointerException e) {
            throw new Exception(LocalizedStrings.instance.getConnectionWmcFailedPrompt());
        }
        if (error != null) throw new Exception(error);
    }

    /**
     * The order matters: parameters must be set first, credentials are added before the query is
     * built, and command is read before parseResults and onError use it.
     */
    private void execute() throws Exception {
        Document document = null;
        DocumentBuilder documentBuilder = null;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
        }

        AppSettings config = AppSettings.session;

        String username = config.getUsername();
        String password = config.getPassword();

        // Credentials come from the session settings and are sent as ordinary query arguments.
        parameters.put("username", username);
        parameters.put("password", password);

        // ip, port and command are taken out so that the loop below does not append them as query
        // arguments.
        String ip = (String) parameters.get("ip");
        parameters.remove("ip");
        String port = (String) parameters.get("port");
        parameters.remove("port");
        command = (String) parameters.get("command");
        parameters.remove("command");

        String cm = command;
        if ("pingData".equals(cm)) cm = "ping";

        StringBuilder stringBuilder = new StringBuilder(
                String.format("http://%1$s:%2$s/?command=%3$s&clientdate=%4$s&clientcheck=%5$s",
                        ip, port, cm, URLEncoder.encode(clientDate), clientCheck));

        // Arguments follow HashMap iteration order; keys are appended as they are, values are
        // UTF-8 encoded, and null values are left out.
        Set keys = parameters.keySet();
        for (Iterator i = keys.iterator(); i.hasNext(); ) {
            try {
                String key = (String) i.next();
                String value = (String) parameters.get(key);
                if (value != null)
                    stringBuilder.append("&"
                            + key
                            + "="
                            + URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {

            }
        }
        try {
            URL url = new URL(stringBuilder.toString());
            InputSource inputSource = openSourceWithRetries(url);
            if (inputSource != null) {
                try {
                    document = documentBuilder.parse(inputSource);
                } finally {
                    // Closes the connection's stream even if parsing throws.
                    inputSource.getByteStream().close();
                }
                // Exceptions raised here are not IOException or SAXException, so the server's own
                // error text reaches the caller unchanged.
                checkResponse(document);
            } else
                throw new Exception(LocalizedStrings.instance.getConnectionWmcFailedPrompt());
        } catch (IOException e) {
            throw new Exception(LocalizedStrings.instance.getConnectionWmcFailedPrompt());
        } catch (SAXException e) {
            throw new Exception(LocalizedStrings.instance.getConnectionWmcFailedPrompt());
        }

        results = parseResults(document);

        // This post also happens under sendSync when the instance has a Handler, so a listener
        // receives those results too.
        if (handler != null)
            handler.post(new Runnable() {

                public void run() {
                    if (listener != null) {
                        listener.onResults(results);
                        results = null;
                    }
                }
            });
    }

    /**
     * Only the connect timeout is set. An IOException yields null, which makes
     * openSourceWithRetries try again.
     */
    private InputSource openSource(URL url) {
        InputSource inputSource = null;
        try {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(2000);
            InputStream inputStream = connection.getInputStream();
            inputSource = new InputSource(inputStream);
        } catch (IOException e) {
        }
        return inputSource;
    }

    /**
     * Returns at once; execute runs on a new thread named "BackgroundRequest", and the outcome
     * reaches the listener only through the Handler.
     */
    public void sendAsync(HashMap param) {
        parameters = param;
        new Thread(null, new Runnable() {

            public void run() {
                try {
                    execute();
                } catch (final Exception e) {
                    // Stored in a field so that the posted Runnable can read it; it is cleared
                    // after delivery.
                    errorMessage = e.getMessage();
                    if (handler != null)
                        handler.post(new Runnable() {

                            public void run() {
                                if (listener != null) {
                                    listener.onError(errorMessage, command);
                                    errorMessage = null;
                                }
                            }
                        });
                }
            }
        }, "BackgroundRequest").start();
    }

    /**
     * Blocks the calling thread for the whole request. Returns null on any failure and also for
     * commands that parseResults does not map.
     */
    public ArrayList sendSync(HashMap param) {
        try {
            parameters = param;
            execute();
            return results;
        } 
        catch (Exception e) {
            return null;
        }
    }

    public RemoteCommandClient(ResponseListener listener) {
        this.listener = listener;
        // new Handler() binds to the calling thread's Looper, so this constructor must run on a
        // thread that has one, typically the main thread.
        handler = new Handler();
        initClientInfo();
    }
}
