/*
 * Every public call starts its own thread, sends one command through send() or request(), and
 * posts the outcome through a Handler captured when the client is built. url() builds the query
 * with the stored credentials. request() fetches the body and, unless it is an image, read() turns
 * the XML into a Reply holding the Response attributes and one attribute map per child element.
 * send() tries the local host first and the external host only when the local one returned no
 * data. report() routes a reply by the listener's type, while the overwrite, status and thumbnail
 * calls take listeners of their own.
 */
package app.params;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import settings.AppSettings;

/**
 * Client of the My Movies home server (WHS): its disc copiers, folder monitoring and video
 * converter queues. Commands go to http://[whs_local_host]:51414/MyMovies/?command=... on the
 * local network, or to https://[whs_host]:443/MyMovies/... from outside, with the user's
 * credentials; replies are XML whose Response element's child elements are the items (read as
 * attribute maps), or an image for thumbnails. Calls run on a worker thread and report on the
 * thread that made the client.
 */
public class ServerCommandClient {

    /**
     * request() marks a reply LOCAL_ONLY or EXTERNAL_ONLY by the host that answered, and only
     * connect() can give CONNECTED. UNDEFINED is never set in this class.
     */
    public enum ConnectionState {
        UNDEFINED, NOT_CONNECTED, CONNECTED, LOCAL_ONLY, EXTERNAL_ONLY
    }

    /**
     * Constant names go to the server through getLabel(), so renaming one changes what is sent.
     * report() also treats any label ending in "List" as a list command.
     */
    public enum ServerCommand {
        CommandConnect,
        CommandGetMovieDiscCopyList, CommandGetMovieDiscCopyListUpdateStatus,
        CommandMovieAlvaToRemoveItem, CommandMovieAlvaToCancelItem, CommandMovieAlvaToAddItemToConverter,
        CommandMovieAlvaToItemDetails, CommandMovieAlvaToItemThumbnail,
        CommandGetMusicDiscCopyList, CommandGetMusicDiscCopyListUpdateStatus,
        CommandMusicAlvaToRemoveItem, CommandMusicAlvaToCancelItem, CommandMusicAlvaToItemDetails, CommandMusicAlvaToItemThumbnail,
        CommandGetMonitoringList, CommandGetMonitoringListUpdateStatus,
        CommandMonitoringRemoveItem, CommandMonitoringAddItemToConverter, CommandMonitoringItemDetails, CommandMonitoringItemThumbnail,
        CommandGetVideoConverterList, CommandGetVideoConverterListUpdateStatus,
        CommandVideoConverterRemoveItem, CommandVideoConverterCancelItem, CommandVideoConverterRestartItem, CommandVideoConverterItemDetails;

        /** The command's name on the server: the constant without its "Command" prefix. */
        public String getLabel() {
            // For example, CommandGetMonitoringList is sent as GetMonitoringList.
            return name().substring("Command".length());
        }
    }

    public interface CommandListener {
        /**
         * result holds one attribute map per item. For a non-list reply without items, it holds a
         * single map of the Response attributes instead.
         */
        void onCommandResult(ServerCommand command, ArrayList result, ConnectionState state, String errorMessage);
    }

    public interface ResultListener {
        void updateItem(ArrayList items);
    }

    public interface ErrorListener {
        void showErrorDialog(String errorMessage);

        /**
         * itemId is the id the overwrite request was made for.
         */
        void showOverwritePrompt(boolean isOverWritePossible, String message, String itemId);
    }

    public interface ThumbnailListener {
        void onThumbnailLoaded(Bitmap thumbnail);

        void onError(String errorMessage);
    }

    private static final int LOCAL_PORT = 51414;
    /**
     * Applies to connecting and to reading, per request; send() may try two hosts in turn.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final CommandListener listener;
    private final Handler handler;

    public ServerCommandClient(CommandListener listener) {
        this.listener = listener;
        // Callbacks run on the looper of the thread that built the client, and a thread without a
        // looper gets the main looper instead.
        this.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    /** The host's address when its name resolves, else the name as given. */
    public static String resolveHost(String host) {
        try {
            // This is a blocking name lookup, and url() calls it only for the local host, on the
            // worker thread. Any failure returns the input unchanged.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return host;
        }
    }

    public static String getDeviceType() {
        return "Android";
    }

    /**
     * Outcome of one request. data stays null unless the body was read in full, and send() and
     * connect() use that to tell whether a host answered. error is set on any failure or on a
     * failed status.
     */
    private static class Reply {
        ArrayList items = new ArrayList();
        HashMap<String, String> attributes = new HashMap<>();
        byte[] data;
        boolean image;
        String error;
        ConnectionState state = ConnectionState.NOT_CONNECTED;
    }

    /**
     * Examples: "nas:8080" gives port 8080 and host nas, while "nas" keeps 51414 locally or 443
     * outside. ":8080" and "a::b" are left whole, because the colon must be single and not first.
     */
    private static String url(boolean local, String host, ServerCommand command, Map<String, String> params) throws UnsupportedEncodingException {
        int port = local ? LOCAL_PORT : 443;
        // A host entered as "name:port" names its port; the server's default ports apply otherwise.
        int colon = host.indexOf(':');
        if (colon > 0 && host.lastIndexOf(':') == colon && host.substring(colon + 1).matches("\\d+")) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        // Only the local host is resolved to an address; the external one goes out by name over
        // https.
        StringBuilder sb = new StringBuilder(local ? "http://" : "https://").append(local ? resolveHost(host) : host).append(':')
                .append(port).append("/MyMovies/?command=").append(command.getLabel());
        AppSettings settings = AppSettings.INSTANCE;
        // Credentials are read from settings on every call and URL-encoded like every parameter,
        // and a null parameter value is sent as empty.
        sb.append("&username=").append(URLEncoder.encode(settings.getUsername(), "UTF-8"));
        sb.append("&password=").append(URLEncoder.encode(settings.getPassword(), "UTF-8"));
        sb.append("&devicetype=").append(getDeviceType());
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                sb.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Never throws, because failures become the reply's error. A body that arrives but fails to
     * parse keeps its data, so send() will not try the other host for it.
     */
    private static Reply request(boolean local, String host, ServerCommand command, Map<String, String> params) {
        Reply reply = new Reply();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url(local, host, command, params)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getContentType() connects and reads the headers, so connection failures surface here
            // as an IOException.
            String contentType = connection.getContentType();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads until the stream yields no more bytes, and the whole body is held in
                // memory.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            reply.data = out.toByteArray();
            // The state is set once the body is in, before parsing, so a reply with a failed
            // status still counts as reached.
            reply.state = local ? ConnectionState.LOCAL_ONLY : ConnectionState.EXTERNAL_ONLY;
            // A Content-Type starting with "image", e.g. image/jpeg, skips XML parsing and leaves
            // the items and attributes empty.
            reply.image = contentType != null && contentType.startsWith("image");
            if (!reply.image) {
                read(reply);
            }
        } catch (IOException e) {
            // I/O failures keep their own message. Anything else, such as a parse error or a
            // missing Response, gets the "Invalid server response" prefix.
            reply.error = e.getMessage();
        } catch (Exception e) {
            reply.error = "Invalid server response: " + e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return reply;
    }

    /** The Response element's attributes and its child elements as attribute maps. */
    private static void read(Reply reply) throws Exception {
        // Doctype declarations are refused where the parser supports that feature, and elsewhere
        // parsing goes ahead without it.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            // the platform's parser does not offer this feature
        }
        // Uses the first Response element anywhere in the document and ignores any others.
        Element root = (Element) factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(reply.data))
                .getElementsByTagName("Response").item(0);
        if (root == null) {
            throw new Exception("no Response element");
        }
        reply.attributes = attributes(root);
        // A failed status, in any letter case, makes the element's whole text the error, and its
        // attributes and items are still read.
        if ("failed".equalsIgnoreCase(root.getAttribute("status"))) {
            reply.error = root.getTextContent();
        }
        NodeList children = root.getChildNodes();
        // Only direct child elements become items; text between them and deeper elements are
        // skipped.
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                reply.items.add(attributes((Element) children.item(i)));
            }
        }
    }

    private static HashMap<String, String> attributes(Element element) {
        HashMap<String, String> map = new HashMap<>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            // An element with no attributes gives an empty map.
            map.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        return map;
    }

    /** Sends to the local host when one is set and answers, else to the external host. */
    private static Reply send(ServerCommand command, Map<String, String> params) {
        // Read on every command, so a changed setting applies to the next one; an empty string
        // means not set.
        String localHost = AppSettings.INSTANCE.getPreferences().getString("whs_local_host", "");
        String remoteHost = AppSettings.INSTANCE.getPreferences().getString("whs_host", "");
        Reply reply = null;
        if (!localHost.isEmpty()) {
            reply = request(true, localHost, command, params);
        }
        // Example: if the local host times out, data is null and the external host is asked. If
        // the local host answers with a failed status, data is set and its error is reported
        // without a second try.
        if ((reply == null || reply.data == null) && !remoteHost.isEmpty()) {
            reply = request(false, remoteHost, command, params);
        }
        // Reached only when both hosts are empty.
        if (reply == null) {
            reply = new Reply();
            reply.error = "No home server is set.";
        }
        return reply;
    }

    private void runInBackground(Runnable work) {
        // Each call gets a new thread, so calls run side by side and may report in any order.
        new Thread(work, "ServerCommandClient").start();
    }

    private void report(final ServerCommand command, final Reply reply) {
        // Without a listener the reply is dropped.
        if (listener == null) {
            return;
        }
        // An error goes to showErrorDialog or onError when the listener implements those
        // interfaces. Any other listener gets onCommandResult with the error message.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // a screen that shows errors is told of a failed command instead of getting an empty result
                if (reply.error != null && listener instanceof ErrorListener) {
                    ((ErrorListener) listener).showErrorDialog(reply.error);
                } else if (reply.error != null && listener instanceof ThumbnailListener) {
                    ((ThumbnailListener) listener).onError(reply.error);
                } else {
                    // a list is its items, even none; other replies without items are their attributes
                    boolean attributesOnly = reply.items.isEmpty() && reply.error == null && !command.getLabel().endsWith("List");
                    // Example: CommandVideoConverterRemoveItem answered with no child elements
                    // gives a one-element list of the Response attributes, while
                    // CommandGetVideoConverterList with none gives an empty list.
                    // GetVideoConverterListUpdateStatus does not end in List, so it is treated
                    // like the first case.
                    listener.onCommandResult(command, attributesOnly ? asList(reply.attributes) : reply.items, reply.state, reply.error);
                }
            }
        });
    }

    /**
     * Wraps one map so it can go where a list of items is expected.
     */
    private static ArrayList asList(HashMap<String, String> map) {
        ArrayList list = new ArrayList();
        list.add(map);
        return list;
    }

    /**
     * Asks both hosts for the server's version and product and reports CONNECTED, LOCAL_ONLY,
     * EXTERNAL_ONLY or NOT_CONNECTED, with the first answer's attributes as the result.
     */
    public void connect(final String localHost, final String remoteHost) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Both hosts are asked one after the other, even when the local one answers, and
                // an empty host name is skipped.
                Reply local = localHost.isEmpty() ? null : request(true, localHost, ServerCommand.CommandConnect, null);
                Reply remote = remoteHost.isEmpty() ? null : request(false, remoteHost, ServerCommand.CommandConnect, null);
                // A host counts as reached only with a body and no error, so a failed status
                // counts as not reached.
                boolean localOk = local != null && local.error == null && local.data != null;
                boolean remoteOk = remote != null && remote.error == null && remote.data != null;
                // The reply reported is the first reached host's, or else the first one tried.
                // With both hosts empty it is a blank Reply, which reaches the listener as one
                // empty attribute map.
                Reply reply = localOk ? local : remoteOk ? remote : (local != null ? local : remote != null ? remote : new Reply());
                // This replaces the state request() set. Example: the local host fails and the
                // external one answers, giving EXTERNAL_ONLY with the external reply.
                reply.state = localOk && remoteOk ? ConnectionState.CONNECTED : localOk ? ConnectionState.LOCAL_ONLY
                        : remoteOk ? ConnectionState.EXTERNAL_ONLY : ConnectionState.NOT_CONNECTED;
                report(ServerCommand.CommandConnect, reply);
            }
        });
    }

    /** Sends the command; the reply's items (or its attributes) go to the CommandListener. */
    public void sendCommand(final ServerCommand command, final HashMap params) {
        // params is a raw HashMap, may be null, and url() reads its keys and values as Strings.
        runInBackground(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                report(command, send(command, params));
            }
        });
    }

    /**
     * Adds an item to the converter. A reply that the item exists goes to showOverwritePrompt,
     * with whether overwriting it is possible; errors go to showErrorDialog.
     */
    public void sendOverwriteCommand(final String itemId, final ServerCommand command, final boolean overwrite, final ErrorListener errorListener) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("id", itemId);
                params.put("overwrite", overwrite ? "true" : "false");
                final Reply reply = send(command, params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An error comes first. Next, an exists attribute equal to true, in any
                        // case, brings the prompt. Otherwise the items go to the client's own
                        // listener with no error, or nowhere when it has none.
                        if (reply.error != null) {
                            errorListener.showErrorDialog(reply.error);
                        } else if ("true".equalsIgnoreCase(reply.attributes.get("exists"))) {
                            errorListener.showOverwritePrompt("true".equalsIgnoreCase(reply.attributes.get("overwritepossible")),
                                    reply.attributes.get("message"), itemId);
                        } else if (listener != null) {
                            listener.onCommandResult(command, reply.items, reply.state, null);
                        }
                    }
                });
            }
        });
    }

    /** Asks the list command for one item; its entries go to the ResultListener. */
    public void requestItemStatus(final String itemId, final ServerCommand listCommand, final ResultListener resultListener) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("id", itemId);
                final Reply reply = send(listCommand, params);
                // Failures and empty replies are dropped without a call, so updateItem never sees
                // them.
                if (reply.error == null && !reply.items.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultListener.updateItem(reply.items);
                        }
                    });
                }
            }
        });
    }

    public void requestThumbnail(final String itemId, final ServerCommand command, final ThumbnailListener thumbnailListener) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("id", itemId);
                final Reply reply = send(command, params);
                // Decoding runs on the worker thread. A reply that is not an image, or whose bytes
                // do not decode, leaves the bitmap null.
                final Bitmap bitmap = reply.image ? BitmapFactory.decodeByteArray(reply.data, 0, reply.data.length) : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without an error, the listener gets onThumbnailLoaded, possibly with
                        // null.
                        if (reply.error != null) {
                            thumbnailListener.onError(reply.error);
                        } else {
                            thumbnailListener.onThumbnailLoaded(bitmap);
                        }
                    }
                });
            }
        });
    }
}
