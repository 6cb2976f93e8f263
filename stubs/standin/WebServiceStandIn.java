package standin;

import app.util.Md5Hex;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * STAND-IN for the app's web service (the outside server behind default.aspx), for the tests and
 * the launcher. A JDK HTTP server on 127.0.0.1 at a free port, with an in-memory store: issued
 * handshakes, users and their credentials, each user's collection (personal data as the app
 * posted it, watched events, a SynchronizedDate stamp that every write moves on), preferences,
 * uploaded files, and a catalogue of titles that tests and the launcher fill through
 * addCatalogueItem (or the app through its contribute calls). Every reply is computed from what it
 * stored. Replies are XML &lt;Response&gt; documents as the app's parsers read them; uploaded
 * files are served back under /files/&lt;name&gt;.
 */
public class WebServiceStandIn {

    /** Kinds of catalogue entries, named as the collection list (GetElementsInCollectionSimpleV2) names them. */
    public static final String TITLE = "Title";
    public static final String MOVIE = "Movie";
    public static final String SERIE = "Serie";
    public static final String EPISODE = "Episode";
    public static final String MOVIE_COLLECTION = "MovieCollection";
    public static final String LIST = "List";
    /** Persons of the catalogue (LoadPersonById); movies name them in Person children. */
    public static final String PERSON = "Person";
    /** How long CreateGracePeriodForFeature opens a feature. */
    private static final long GRACE_PERIOD_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private static final String[] ID_PARAMS = {"titleid", "movieid", "seriesid", "episodeid", "moviecollectionid", "listid"};

    private static class CatalogueItem {
        final String kind;
        final String id;
        final Map<String, String> attributes = new LinkedHashMap<>();
        String childrenXml = "";
        /** The users who like this list (SetListLike). */
        final Set<String> likers = new HashSet<>();

        CatalogueItem(String kind, String id) {
            this.kind = kind;
            this.id = id;
        }
    }

    private static class Entry {
        final CatalogueItem item;
        String personalData = "";
        String languageCode = "";
        String country = "";
        String personalDataChanged;
        final List<String> watched = new ArrayList<>();

        Entry(CatalogueItem item) {
            this.item = item;
        }
    }

    private static class User {
        String password;
        String name;
        String email;
        /** The uploaded file that is the user's avatar (ChangeUserDetails), null if none. */
        String avatar;
        String synchronizedDate;
        final Map<String, Entry> collection = new LinkedHashMap<>();
        final Map<String, String[]> preferences = new LinkedHashMap<>();
        /** The newsletter and release-notification flags, as SetNewsletterSettings sent them ("True"/"False"). */
        String newsletter = "False";
        String releaseNotification = "False";
        /** The Trakt.tv sync options (attributes of the TraktConfiguration last set), while connected. */
        final Map<String, String> traktSettings = new LinkedHashMap<>();
        /** The online collection page's settings: the Collection element last set, as uploaded. */
        String collectionSettings = "";
        /** Contribution points of this month and this year, and grace-period ends per feature. */
        int pointsMonth;
        int pointsYear;
        final Map<String, String> gracePeriods = new HashMap<>();
        /** The poster each item shows for this user (Set...UserSelectedImage), by item key. */
        final Map<String, String> selectedImages = new HashMap<>();
        /** This user's rating of each poster and backdrop (Rate...Image), by picture type and image id. */
        final Map<String, String> imageRatings = new HashMap<>();
        /** This user's side of each friendship: friend, sent, received, blocked or ignored, by user name. */
        final Map<String, String> relations = new LinkedHashMap<>();
        /** The editions this account bought before (inner names such as AndroidPro4), as a test recorded them. */
        final List<String> priorPurchases = new ArrayList<>();
    }

    /** The Facebook users that access tokens belong to: id, name and e-mail address by token. */
    private final Map<String, String[]> facebookTokens = new HashMap<>();

    /** A test's own call: the Facebook sign-in service vouches that the token is this Facebook user's. */
    public synchronized void addFacebookToken(String token, String facebookId, String name, String email) {
        facebookTokens.put(token, new String[]{facebookId, name, email});
    }

    /** A test's own call: the account bought the given edition before (an ApplicationType inner name). */
    public synchronized void recordPriorPurchase(String username, String clientType) {
        users.get(username).priorPurchases.add(clientType);
    }

    /** Handshakes are the service's, not one instance's: a client keeps its handshake for minutes. */
    private static final Set<String> handshakes = java.util.Collections.synchronizedSet(new HashSet<>());
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, CatalogueItem> catalogue = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** Reports filed by users (missing titles, incorrect data): the command, the user and its parameters. */
    private final List<Map<String, String>> reports = new ArrayList<>();
    /** The commands received, in order (a test reads how often the app asked for something). */
    private final List<String> commands = new ArrayList<>();
    private long lastStamp = 0;
    private HttpServer server;
    /** The image a command answers with (GetListThumbnail) instead of an XML reply, taken by handle. */
    private byte[] imageReply;

    /** Starts the server and returns its base URL, e.g. http://127.0.0.1:43127/ */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return getBaseUrl();
    }

    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Not under the lock: stop waits for requests in flight, whose handlers take the lock. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    /**
     * Puts a title into the catalogue. attributes become the attributes of its element in every
     * reply (Title, ProductionYear, MovieID ...); childrenXml (may be empty) is put inside it
     * (posters, persons ...).
     */
    public synchronized void addCatalogueItem(String kind, String id, Map<String, String> attributes, String childrenXml) {
        CatalogueItem item = new CatalogueItem(kind, id.toLowerCase(Locale.US));
        item.attributes.putAll(attributes);
        item.childrenXml = childrenXml == null ? "" : childrenXml;
        catalogue.put(key(kind, item.id), item);
    }

    /** The SynchronizedDate the server holds for the user's collection, null for an unknown user. */
    public synchronized String getSynchronizedDate(String username) {
        User user = users.get(username);
        return user == null ? null : user.synchronizedDate;
    }

    /** The personal-data XML stored for an item of the user's collection, null if it is not there. */
    public synchronized String getPersonalData(String username, String kind, String id) {
        User user = users.get(username);
        Entry entry = user == null ? null : user.collection.get(key(kind, id.toLowerCase(Locale.US)));
        return entry == null ? null : entry.personalData;
    }

    /** The language code the user's copy of an item is shown in (empty if none was chosen). */
    public synchronized String getCollectionLanguage(String username, String kind, String id) {
        return users.get(username).collection.get(key(kind, id.toLowerCase(Locale.US))).languageCode;
    }

    /** The image of a picture type (Poster, Backdrop) the user chose for an item, null if none. */
    public synchronized String getSelectedImage(String username, String kind, String id, String pictureType) {
        return users.get(username).selectedImages.get(key(kind, id.toLowerCase(Locale.US)) + (pictureType.equals("Poster") ? "" : "#" + pictureType));
    }

    /** The user's rating of an image of a picture type (Poster, Backdrop), null if none. */
    public synchronized String getImageRating(String username, String pictureType, String imageId) {
        return users.get(username).imageRatings.get(pictureType + "#" + imageId);
    }

    /** The users who like the catalogue's list. */
    public synchronized Set<String> getListLikers(String id) {
        return new HashSet<>(catalogue.get(key(LIST, id.toLowerCase(Locale.US))).likers);
    }

    /** The body of the user's preference of the given type (PostSetPreference), null if none was set. */
    public synchronized String getPreference(String username, String type) {
        String[] preference = users.get(username).preferences.get(type);
        return preference == null ? null : preference[0];
    }

    /** The user's newsletter flag and release-notification flag, as last set. */
    public synchronized List<String> getNewsletterSettings(String username) {
        User user = users.get(username);
        return java.util.Arrays.asList(user.newsletter, user.releaseNotification);
    }

    /** The user's Trakt.tv sync options as the service holds them; a test sets them as a connected account's. */
    public synchronized Map<String, String> getTraktSettings(String username) {
        return new LinkedHashMap<>(users.get(username).traktSettings);
    }

    public synchronized void setTraktSettings(String username, Map<String, String> settings) {
        users.get(username).traktSettings.putAll(settings);
    }

    /** Credits the user with contribution points (the catalogue's reward for accepted data). */
    public synchronized void addUserPoints(String username, int points) {
        User user = users.get(username);
        user.pointsMonth += points;
        user.pointsYear += points;
    }

    /** The reports filed with the given command, oldest first (each: its parameters and "username"). */
    public synchronized List<Map<String, String>> getReports(String command) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : reports) if (command.equals(r.get("command"))) found.add(r);
        return found;
    }

    /** An attribute of a catalogue item as the service holds it now (null if unknown). */
    public synchronized String getCatalogueAttribute(String kind, String id, String name) {
        CatalogueItem item = catalogue.get(key(kind, id.toLowerCase(Locale.US)));
        return item == null ? null : item.attributes.get(name);
    }

    /** The id of the first catalogue item of the kind whose attribute has the value (null if none). */
    public synchronized String findCatalogueItem(String kind, String name, String value) {
        for (CatalogueItem item : catalogue.values()) {
            if (item.kind.equals(kind) && value.equals(item.attributes.get(name))) return item.id;
        }
        return null;
    }

    /** How many times the command was received so far. */
    public synchronized int countCommand(String command) {
        return java.util.Collections.frequency(commands, command);
    }

    public synchronized byte[] getFile(String name) {
        return files.get(name);
    }

    private static String key(String kind, String id) {
        return kind + ":" + id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        String contentType = "text/xml; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/files/")) {
                byte[] file;
                synchronized (this) {
                    file = files.get(path.substring("/files/".length()));
                }
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                reply = file;
                contentType = "image/jpeg";
            } else if ("TraktAuthentication".equals(params.get("command"))) {
                // Trakt.tv's own sign-in can't be had: the page goes on at once to the address that names the outcome
                exchange.getResponseHeaders().set("Location", traktAuthentication(params));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            } else if (path.equals("/traktauth")) {
                reply = "<html><body>Trakt.tv</body></html>".getBytes(StandardCharsets.UTF_8);
                contentType = "text/html; charset=utf-8";
            } else {
                synchronized (this) {
                    reply = dispatch(params.getOrDefault("command", ""), params, body).getBytes(StandardCharsets.UTF_8);
                    if (imageReply != null) {
                        reply = imageReply;
                        imageReply = null;
                        contentType = "image/png";
                    }
                }
            }
        } catch (Exception e) {
            reply = failed(String.valueOf(e.getMessage())).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String dispatch(String command, Map<String, String> p, byte[] body) throws Exception {
        commands.add(command);
        if (command.equals("CreateHandShake")) {
            String expected = Md5Hex.md5Hex(p.getOrDefault("applicationid", "") + p.getOrDefault("checkcode", ""));
            if (!expected.equals(p.get("handshake"))) {
                return failed("Handshake refused.");
            }
            handshakes.add(expected);
            return ok("", "");
        }
        if (!handshakes.contains(p.get("handshake"))) {
            return failed("Unknown handshake.");
        }
        switch (command) {
            case "CreateUser":
                return createUser(p);
            case "LostAccount":
                for (User u : users.values()) {
                    if (u.email != null && u.email.equalsIgnoreCase(p.get("email"))) {
                        return ok("", "");
                    }
                }
                return failed("No account uses this e-mail address.");
            case "UploadFileV2":
                files.put(p.getOrDefault("filename", ""), body);
                return ok("", "");
            case "AuthenticateFacebookUser": {
                // a token signs its Facebook user in; the account facebook-<id> is made at its first sign-in,
                // with the password the app derives from the id
                String[] facebookUser = facebookTokens.get(p.getOrDefault("accesstoken", ""));
                if (facebookUser == null) return failed("The Facebook access token is not valid.");
                String username = "facebook-" + facebookUser[0];
                if (!users.containsKey(username)) {
                    User user = new User();
                    user.password = Md5Hex.md5Hex("MyMoviesFacebookValidation" + facebookUser[0]);
                    user.name = facebookUser[1];
                    user.email = facebookUser[2];
                    user.synchronizedDate = nextStamp();
                    users.put(username, user);
                }
                return ok(" facebookId=\"" + esc(username) + "\" name=\"" + esc(facebookUser[1]) + "\" email=\"" + esc(facebookUser[2]) + "\"", "");
            }
            default:
                break;
        }
        if (command.startsWith("Search") && !command.equals("SearchUsers") || command.startsWith("List") && command.endsWith("ByPeriod")) {
            return search(command, p);
        }
        String username = p.get("username");
        User user = username == null ? null : users.get(username);
        if (user == null || !user.password.equals(p.get("password"))) {
            return "<Response status=\"failed\" validationfailed=\"true\">Invalid user name or password.</Response>";
        }
        return userCommand(command, p, body, username, user);
    }

    /**
     * The page TraktAuthentication ends on: /traktauth, with the outcome for the user the browser was
     * signed in as (traktauthstatus True or False, and traktauthmessage).
     */
    private synchronized String traktAuthentication(Map<String, String> p) {
        User user = users.get(p.getOrDefault("username", ""));
        boolean signedIn = user != null && user.password.equals(p.get("password"));
        String message = signedIn ? "Connected to Trakt.tv." : "Invalid user name or password.";
        return getBaseUrl() + "traktauth?traktauthstatus=" + (signedIn ? "True" : "False")
                + "&traktauthmessage=" + java.net.URLEncoder.encode(message, StandardCharsets.UTF_8);
    }

    private String createUser(Map<String, String> p) {
        String username = p.getOrDefault("username", "");
        if (username.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
            return failed("User name and password are required.");
        }
        if (users.containsKey(username)) {
            return failed("The user name is already taken.");
        }
        User user = new User();
        user.password = p.get("password");
        user.name = p.get("name");
        user.email = p.get("email");
        user.synchronizedDate = nextStamp();
        users.put(username, user);
        return ok(" SynchronizedDate=\"" + user.synchronizedDate + "\"", "");
    }

    private String userCommand(String command, Map<String, String> p, byte[] body, String username, User user) throws Exception {
        String bodyText = new String(body, StandardCharsets.UTF_8);
        String social = social(command, p, username, user);
        if (social != null) return social;
        String kind = kindOf(command);
        String id = idOf(p);
        switch (command) {
            case "ReportMissingMovie":
            case "ReportMissingTVSeries": {
                // A title the catalogue already has (its IMDb id named in the report) is not filed again.
                String imdb = p.getOrDefault("imdbid", p.getOrDefault("weblink", ""));
                String wanted = command.endsWith("TVSeries") ? SERIE : MOVIE;
                boolean exists = false;
                for (CatalogueItem item : catalogue.values()) {
                    String imdbId = item.attributes.getOrDefault("IMDB", "");
                    exists |= item.kind.equals(wanted) && !imdbId.isEmpty() && imdb.contains(imdbId);
                }
                if (!exists) fileReport(command, username, p);
                return ok(" exists=\"" + exists + "\"", "");
            }
            case "IsDiscTitleBarcodeOnSticker": {
                // A barcode the catalogue already gives a disc title is, on a disc reported missing,
                // one stuck on it (a shop's sticker, say) rather than its own.
                boolean onSticker = false;
                for (CatalogueItem item : catalogue.values()) {
                    onSticker |= item.kind.equals(TITLE) && item.attributes.getOrDefault("Barcode", "").equals(p.getOrDefault("barcode", ""));
                }
                return ok(" onsticker=\"" + onSticker + "\"", "");
            }
            case "ReportPelbeRexTitle":
                for (String file : new String[]{"frontcoverfile", "backcoverfile"}) {
                    if (!files.containsKey(p.getOrDefault(file, ""))) return failed("The " + file + " was not uploaded.");
                }
                fileReport(command, username, p);
                return ok("", "");
            case "GetListLikes":
            case "SetListLike": {
                CatalogueItem list = catalogue.get(key(LIST, id));
                if (list == null) return failed("No list with id " + id + ".");
                if (command.startsWith("Set")) {
                    if ("true".equalsIgnoreCase(p.get("liked"))) list.likers.add(username); else list.likers.remove(username);
                }
                return ok(" liked=\"" + list.likers.contains(username) + "\" likes=\"" + list.likers.size() + "\"", "");
            }
            case "ReportCrash":
                // the crash report names the stack trace the app uploaded just before
                if (!files.containsKey(p.getOrDefault("filename", ""))) return failed("The crash file was not uploaded.");
                fileReport(command, username, p);
                return ok("", "");
            case "ReportDiscTitleIncorrectData":
            case "ReportMovieElementIncorrectData":
            case "ReportTVElementIncorrectData":
            case "ReportMovieCollectionElementIncorrectData":
                if (p.getOrDefault("description", "").trim().isEmpty()) return failed("Describe what is incorrect.");
                fileReport(command, username, p);
                return ok("", "");
            case "CheckDiscTitleDates":
            case "CheckMovieDates":
            case "CheckTVSeriesDates":
            case "CheckMovieCollectionDates": {
                // The change dates the catalogue holds for the title: the ones set as its attributes.
                CatalogueItem item = catalogue.get(key(kind, id));
                if (item == null) return failed("No " + kind + " with id " + id + ".");
                StringBuilder dates = new StringBuilder();
                for (String name : new String[]{"DataChanged", "CoverChanged", "GlobalChanged", "CountryChanged", "NeutralCountryChanged", "LanguageChanged", "EnglishLanguageChanged"}) {
                    if (item.attributes.containsKey(name)) dates.append(' ').append(name).append("=\"").append(esc(item.attributes.get(name))).append('"');
                }
                return ok(dates.toString(), "");
            }
            case "CheckCollection":
            case "CheckCollectionSyncDate":
                return ok(syncAttribute(user), "");
            case "CheckUserCollection": {
                // the asked user's name and avatar, the signed-in user's when none is named
                User asked = users.get(p.getOrDefault("user", username));
                if (asked == null) return failed("No such user.");
                return ok(syncAttribute(user) + " Name=\"" + esc(asked.name) + "\" avatar=\""
                        + avatarUrl(asked) + "\"", "");
            }
            case "GetUserPriorPurchaseStatus": {
                StringBuilder clients = new StringBuilder();
                for (String client : user.priorPurchases) clients.append("<ClientType>").append(esc(client)).append("</ClientType>");
                return ok("", clients.toString());
            }
            case "RegisterUserEvent":
                // usage events are kept with the user's reports
                fileReport(command, username, p);
                return ok("", "");
            case "ChangeUserInformation":
                if (p.containsKey("email")) user.email = p.get("email");
                if (p.containsKey("name")) user.name = p.get("name");
                return ok("", "");
            case "ChangeUserDetails":
                if (!p.getOrDefault("newpassword", "").isEmpty()) user.password = p.get("newpassword");
                if (!p.getOrDefault("displayname", "").isEmpty()) user.name = p.get("displayname");
                if ("true".equalsIgnoreCase(p.get("changeavatar"))) {
                    if (!files.containsKey(p.getOrDefault("avatarfile", ""))) return failed("The avatar file was not uploaded.");
                    user.avatar = p.get("avatarfile");
                }
                return ok(syncAttribute(user), "");
            case "DeleteUserAccount":
                users.remove(username);
                return ok("", "");
            case "ClearCollection":
                user.collection.clear();
                return ok(touch(user), "");
            case "GetElementsInCollectionSimpleV2":
                return collectionList(user);
            case "SearchUsers": {
                StringBuilder sb = new StringBuilder("<users>");
                String text = p.getOrDefault("searchstring", "").toLowerCase(Locale.US);
                for (Map.Entry<String, User> u : users.entrySet()) {
                    if (!u.getKey().equals(username) && u.getKey().toLowerCase(Locale.US).contains(text)) {
                        sb.append("<user UserName=\"").append(esc(u.getKey())).append("\" Name=\"").append(esc(u.getValue().name))
                                .append("\" AddAble=\"").append(!user.relations.containsKey(u.getKey())).append("\" Avatar=\"")
                                .append(avatarUrl(u.getValue())).append("\"/>");
                    }
                }
                return ok("", sb.append("</users>").toString());
            }
            case "TransferCollection": {
                User source = users.get(p.get("sourceusername"));
                if (source == null || !source.password.equals(p.get("sourcepassword"))) {
                    return failed("Invalid user name or password of the collection to copy.");
                }
                for (Map.Entry<String, Entry> e : source.collection.entrySet()) {
                    Entry copy = new Entry(e.getValue().item);
                    copy.personalData = e.getValue().personalData;
                    copy.languageCode = e.getValue().languageCode;
                    copy.country = e.getValue().country;
                    copy.personalDataChanged = nextStamp();
                    copy.watched.addAll(e.getValue().watched);
                    user.collection.put(e.getKey(), copy);
                }
                if ("true".equalsIgnoreCase(p.get("invalidatesource"))) {
                    source.collection.clear();
                    touch(source);
                }
                return ok(touch(user), "");
            }
            case "CheckPreferences": {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String[]> e : user.preferences.entrySet()) {
                    if (p.getOrDefault("type", "").isEmpty() || e.getKey().equals(p.get("type"))) {
                        sb.append("<Preference Type=\"").append(esc(e.getKey())).append("\" Changed=\"").append(e.getValue()[1])
                                .append("\">").append("true".equalsIgnoreCase(p.get("returncontent")) ? content(e.getValue()[0]) : "")
                                .append("</Preference>");
                    }
                }
                return ok(syncAttribute(user), sb.toString());
            }
            case "SetCollectionSettings": {
                byte[] file = files.get(p.getOrDefault("filename", ""));
                if (file == null) return failed("No uploaded file of that name.");
                String xml = new String(file, StandardCharsets.UTF_8);
                parse(xml);
                user.collectionSettings = xml.replaceFirst("^<\\?xml[^>]*\\?>", "");
                return ok("", "");
            }
            case "GetNewsletterSettings":
                return ok(" Newsletter=\"" + user.newsletter + "\" ReleaseNotification=\"" + user.releaseNotification + "\"", "");
            case "SetNewsletterSettings":
                user.newsletter = p.getOrDefault("newsletter", "False");
                user.releaseNotification = p.getOrDefault("releasenotification", "False");
                return ok("", "");
            case "GetTraktSettings": {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : user.traktSettings.entrySet()) sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
                return ok(sb.toString(), "");
            }
            case "SetTraktSettings": {
                byte[] file = files.get(p.getOrDefault("filename", ""));
                if (file == null) return failed("No uploaded file of that name.");
                Element root = parse(new String(file, StandardCharsets.UTF_8)).getDocumentElement();
                user.traktSettings.clear();
                for (int i = 0; i < root.getAttributes().getLength(); i++) {
                    user.traktSettings.put(root.getAttributes().item(i).getNodeName(), root.getAttributes().item(i).getNodeValue());
                }
                return ok("", "");
            }
            case "DisconnectTrakt":
                user.traktSettings.clear();
                return ok("", "");
            case "GetCollectionSettings":
                // a page never set up is off, with the service's defaults
                return ok("", user.collectionSettings.isEmpty() ? "<Collection Active=\"False\" SortBy=\"intCollectionNumber\" ShowCategories=\"False\""
                        + " TVSeriesEpisodes=\"DisplayAllEpisodes\" TVSeriesOnDisc=\"DisplayDiscTitles\" ShowGroups=\"False\"/>" : user.collectionSettings);
            case "PostSetPreference": {
                String changed = nextStamp();
                user.preferences.put(p.getOrDefault("type", ""), new String[]{bodyText, changed});
                return ok(touch(user) + " Changed=\"" + changed + "\"", "");
            }
            case "GetUserTVSeriesEpisodesWithTitles": {
                StringBuilder sb = new StringBuilder();
                for (Entry e : user.collection.values()) {
                    if (e.item.kind.equals(EPISODE) && id.equalsIgnoreCase(e.item.attributes.get("SeriesID"))) {
                        sb.append(itemXml(e.item, e));
                    }
                }
                return ok("", sb.toString());
            }
            case "LoadSeriesEpisodes": {
                // the catalogue's episodes of the series (a contributed one names it SerieWebServiceID), by season and number
                List<CatalogueItem> episodes = new ArrayList<>();
                for (CatalogueItem item : catalogue.values()) {
                    if (item.kind.equals(EPISODE) && id.equalsIgnoreCase(item.attributes.getOrDefault("SeriesID", item.attributes.get("SerieWebServiceID")))) episodes.add(item);
                }
                episodes.sort(java.util.Comparator.comparingInt((CatalogueItem e) -> number(e, "SeasonNumber")).thenComparingInt(e -> number(e, "EpisodeNumber")));
                StringBuilder sb = new StringBuilder();
                for (CatalogueItem episode : episodes) sb.append(itemXml(episode, null));
                return ok("", sb.toString());
            }
            case "CheckUserPointsAndGraceForFeature":
                return ok(pointsAttributes(user, p.getOrDefault("featurename", "")), "");
            case "CreateGracePeriodForFeature": {
                String feature = p.getOrDefault("featurename", "");
                if (user.gracePeriods.containsKey(feature)) {
                    return failed("The grace period of this feature was used already.");
                }
                user.gracePeriods.put(feature, new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US)
                        .format(new Date(System.currentTimeMillis() + GRACE_PERIOD_MILLIS)));
                return ok(pointsAttributes(user, feature), "");
            }
            case "LoadPersonById": {
                CatalogueItem person = catalogue.get(key(PERSON, id.isEmpty() ? p.getOrDefault("personid", "").toLowerCase(Locale.US) : id));
                return person == null ? failed("No person with this id.") : ok("", itemXml(person, null));
            }
            case "ListMoviesForPerson": {
                String personId = "ID=\"" + p.getOrDefault("personid", "").toLowerCase(Locale.US) + "\"";
                StringBuilder sb = new StringBuilder();
                for (CatalogueItem item : catalogue.values()) {
                    if (item.kind.equals(MOVIE) && item.childrenXml.contains(personId)) sb.append(itemXml(item, user.collection.get(key(MOVIE, item.id))));
                }
                return ok("", sb.toString());
            }
            case "GetMovieCollectionsForUser": {
                // Every collection of the catalogue with one of the user's movies, counted.
                StringBuilder sb = new StringBuilder();
                for (CatalogueItem item : catalogue.values()) {
                    if (!item.kind.equals(MOVIE_COLLECTION)) continue;
                    int total = 0, owned = 0;
                    for (String movieId : item.attributes.getOrDefault("MovieIDs", "").split(",")) {
                        if (movieId.trim().isEmpty()) continue;
                        total++;
                        if (user.collection.containsKey(key(MOVIE, movieId.trim().toLowerCase(Locale.US)))) owned++;
                    }
                    if (owned > 0) {
                        String xml = itemXml(item, null);
                        int end = xml.indexOf('>');
                        sb.append(xml, 0, end).append(" OptionalCountA=\"").append(owned).append("\" OptionalCountB=\"").append(total).append('"').append(xml.substring(end));
                    }
                }
                return ok("", sb.toString());
            }
            case "GetListsCount":
            case "GetLists": {
                List<CatalogueItem> lists = new ArrayList<>();
                for (CatalogueItem item : catalogue.values()) {
                    // the lists of a movie (listtype Movie) are those that hold the movie named by subtype
                    boolean ofMovie = "Movie".equals(p.get("listtype")) && ("," + item.attributes.getOrDefault("MovieIDs", "") + ",").contains("," + p.get("subtype") + ",");
                    if (item.kind.equals(LIST) && !"True".equals(item.attributes.get("Personal"))
                            && (ofMovie || item.attributes.getOrDefault("SubType", "").contains(p.getOrDefault("subtype", "")))
                            && (p.getOrDefault("by", "").isEmpty() || p.get("by").equals(item.attributes.get("CreatorId")))) lists.add(item);
                }
                if (command.equals("GetListsCount")) return ok(" count=\"" + lists.size() + "\"", "");
                StringBuilder sb = new StringBuilder();
                int from = Integer.parseInt(p.getOrDefault("fromitem", "1")), to = Integer.parseInt(p.getOrDefault("toitem", "" + lists.size()));
                for (int i = Math.max(from, 1); i <= Math.min(to, lists.size()); i++) {
                    // each list names its owner, as GetUserInfo describes a user
                    String xml = itemXml(lists.get(i - 1), null), creator = lists.get(i - 1).attributes.getOrDefault("CreatorId", "");
                    User owner = users.get(creator);
                    int end = xml.lastIndexOf("</");
                    sb.append(owner == null ? xml : xml.substring(0, end) + "<User UserId=\"" + esc(creator) + "\" Username=\"" + esc(creator)
                            + "\" Name=\"" + esc(owner.name) + "\" AvatarUrl=\"" + avatarUrl(owner) + "\"/>" + xml.substring(end));
                }
                return ok("", sb.toString());
            }
            case "ContributeListData": {
                // The uploaded list document becomes (or replaces) the catalogue's list.
                byte[] file = files.get(p.getOrDefault("xmlfile", ""));
                if (file == null) return failed("The list file was not uploaded.");
                Element root = parse(new String(file, StandardCharsets.UTF_8)).getDocumentElement();
                Map<String, String> attributes = new LinkedHashMap<>();
                attributes.put("Title", firstText(root, "Title"));
                attributes.put("SortTitle", firstText(root, "SortTitle"));
                attributes.put("Description", firstText(root, "Description"));
                attributes.put("Ranked", firstText(root, "Ranked"));
                attributes.put("Personal", firstText(root, "Personal"));
                StringBuilder movies = new StringBuilder();
                for (int i = 0; i < root.getElementsByTagName("Movie").getLength(); i++) {
                    movies.append(movies.length() == 0 ? "" : ",").append(root.getElementsByTagName("Movie").item(i).getTextContent().trim());
                }
                attributes.put("MovieIDs", movies.toString());
                attributes.put("CreatorId", username);
                String listId = p.getOrDefault("listid", firstText(root, "Id"));
                addCatalogueItem(LIST, listId, attributes, "");
                user.pointsMonth++;
                user.pointsYear++;
                // the list is in its creator's collection (an edited one keeps its personal data)
                addEntry(user, catalogue.get(key(LIST, listId.toLowerCase(Locale.US))), p, "", new StringBuilder());
                return ok(touch(user), "");
            }
            case "RateMovieImage":
            case "RateMovieCollectionImage":
            case "RateTVImage": {
                // the user's rating of a poster or backdrop (type); a rating below 1 takes it back
                String image = p.getOrDefault("type", "Poster") + "#" + p.getOrDefault("imageid", "");
                if (Integer.parseInt(p.getOrDefault("rating", "-1")) > 0) user.imageRatings.put(image, p.get("rating")); else user.imageRatings.remove(image);
                return ok("", "");
            }
            case "LoadElementAdditionalInfo": {
                // The element's movie (a disc's own movie): the public lists that hold it, counted as
                // Rating, and the first movie collection it is part of; the element's own rating as Price.
                String kindOfElement = kindOf(p.getOrDefault("elementtype", ""));
                String elementId = p.getOrDefault("elementid", "").toLowerCase(Locale.US);
                CatalogueItem element = kindOfElement == null ? null : catalogue.get(key(kindOfElement, elementId));
                if (element == null) return failed("No " + p.get("elementtype") + " with id " + elementId + ".");
                String movieId = element.kind.equals(TITLE) ? element.attributes.getOrDefault("MovieID", "").toLowerCase(Locale.US) : element.id;
                int lists = 0;
                CatalogueItem partOf = null;
                for (CatalogueItem item : catalogue.values()) {
                    boolean holds = ("," + item.attributes.getOrDefault("MovieIDs", "").toLowerCase(Locale.US) + ",").contains("," + movieId + ",");
                    if (holds && item.kind.equals(LIST) && !"True".equals(item.attributes.get("Personal"))) lists++;
                    if (holds && item.kind.equals(MOVIE_COLLECTION) && partOf == null) partOf = item;
                }
                String price = element.attributes.get("Price");
                return ok("", "<ElementAdditionalInfo Rating=\"" + lists + "\"" + (price == null ? "" : " Price=\"" + esc(price) + "\"") + "/>" + (partOf == null ? "" : itemXml(partOf, null)));
            }
            case "GetListThumbnail": {
                // the list's cover: a plain picture of the asked height, in a colour of the list's own
                CatalogueItem list = catalogue.get(key(LIST, p.getOrDefault("id", "").toLowerCase(Locale.US)));
                if (list == null) return failed("No List with id " + p.get("id") + ".");
                int height = Math.max(1, Integer.parseInt(p.getOrDefault("height", "100")));
                java.awt.image.BufferedImage cover = new java.awt.image.BufferedImage(Math.max(1, height * 2 / 3), height, java.awt.image.BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < cover.getWidth(); x++) for (int y = 0; y < height; y++) cover.setRGB(x, y, list.id.hashCode());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(cover, "png", png);
                imageReply = png.toByteArray();
                return "";
            }
            case "ChangeTitleCollectionNumber":
            case "ChangeTitleCategories": {
                Entry entry = user.collection.get(key(TITLE, id));
                if (entry == null) return failed("The title is not in the collection.");
                Document pd = parse(entry.personalData.isEmpty() ? "<PersonalData/>" : entry.personalData);
                if (command.equals("ChangeTitleCollectionNumber")) {
                    setChild(pd, "CollectionNumber", p.getOrDefault("collectionnumber", ""));
                } else {
                    setChild(pd, "Categories", "");
                    Element categories = (Element) pd.getDocumentElement().getElementsByTagName("Categories").item(0);
                    for (String c : p.getOrDefault("categories", "").split(",")) {
                        if (!c.trim().isEmpty()) {
                            Element category = pd.createElement("Category");
                            category.setTextContent(c.trim());
                            categories.appendChild(category);
                        }
                    }
                }
                entry.personalData = toText(pd);
                entry.personalDataChanged = nextStamp();
                return ok(touch(user), "");
            }
            default:
                break;
        }
        if (kind == null) {
            return failed("Unknown command " + command + ".");
        }
        if (command.startsWith("Contribute") && command.endsWith("Data")) {
            // kept with the reports, as the document it names was sent
            fileReport(command, username, p);
            return contribute(user, kind, id, p);
        }
        if (command.equals("ContributeDiscTitleCovers")) {
            CatalogueItem item = catalogue.get(key(TITLE, id));
            if (item == null) return failed("No " + TITLE + " with id " + id + ".");
            for (String file : new String[]{"frontcoverfile", "backcoverfile"}) {
                String name = p.getOrDefault(file, "");
                if (!name.isEmpty() && !files.containsKey(name)) return failed("The " + file + " was not uploaded.");
            }
            if (!p.getOrDefault("frontcoverfile", "").isEmpty()) item.attributes.put("FrontCover", p.get("frontcoverfile"));
            if (!p.getOrDefault("backcoverfile", "").isEmpty()) item.attributes.put("BackCover", p.get("backcoverfile"));
            return ok("", "");
        }
        if (command.startsWith("Contribute") && command.endsWith("Image")) {
            // a picture the user uploaded (UploadFileV2) becomes the item's next poster or backdrop, named by its file
            CatalogueItem item = catalogue.get(key(kind, p.getOrDefault("elementid", "").toLowerCase(Locale.US)));
            if (item == null) return failed("No " + kind + " with id " + p.get("elementid") + ".");
            String file = p.getOrDefault("filename", "");
            if (!files.containsKey(file)) return failed("The image file was not uploaded.");
            String tag = p.getOrDefault("type", "").endsWith("Backdrop") ? "Backdrop" : "Poster";
            int number = elementsNamed(item.childrenXml, tag).split("<" + tag + "\\b", -1).length;
            item.childrenXml += tag.equals("Poster") ? "<Poster ID=\"" + file + "\" Language=\"" + p.getOrDefault("languagecode", "") + "\" Number=\"" + number + "\"/>"
                : "<Backdrop Id=\"" + file + "\" Number=\"" + number + "\"/>";
            return ok("", "");
        }
        if (command.endsWith("UserSelectedImage")) {
            String element = p.getOrDefault("elementid", "").toLowerCase(Locale.US);
            CatalogueItem item = catalogue.get(key(kind, element));
            if (item == null) return failed("No " + kind + " with id " + element + ".");
            // a poster, or with picturetype Backdrop one of the item's Backdrop children (their id attribute is Id)
            String tag = "Backdrop".equalsIgnoreCase(p.get("picturetype")) ? "Backdrop" : "Poster";
            String selection = key(kind, element) + (tag.equals("Poster") ? "" : "#" + tag);
            if (command.startsWith("Set")) {
                String image = p.getOrDefault("imageid", "");
                if (!item.childrenXml.contains("<" + tag + (tag.equals("Poster") ? " ID=\"" : " Id=\"") + image + "\"")) return failed("No " + tag.toLowerCase(Locale.US) + " " + image + ".");
                user.selectedImages.put(selection, image);
            } else {
                user.selectedImages.remove(selection);
            }
            return ok(touch(user), "");
        }
        if (command.startsWith("PostAdd") && command.contains("MissingData")) {
            return addMissingData(user, kind, id, bodyText);
        }
        if (command.contains("Add") && (command.contains("ToUserCollection") || command.contains("ToCollection"))) {
            if (command.contains("AsCopy")) {
                // a copy of another's list: a new list of the user's under the id the app gave it, with the source's movies
                CatalogueItem source = catalogue.get(key(LIST, p.getOrDefault("listsourceid", "").toLowerCase(Locale.US)));
                if (source == null) return failed("No List with id " + p.get("listsourceid") + ".");
                id = p.getOrDefault("listtargetid", "").toLowerCase(Locale.US);
                Map<String, String> attributes = new LinkedHashMap<>(source.attributes);
                attributes.put("CreatorId", username);
                addCatalogueItem(LIST, id, attributes, "");
            }
            return add(user, kind, id, p, bodyText, command.startsWith("PostAddTitle"));
        }
        if (command.endsWith("Watched")) {
            Entry entry = user.collection.get(key(kind, id));
            if (entry == null) return failed("The item is not in the collection.");
            String event = p.getOrDefault("datewatched", "") + "|" + p.getOrDefault("name", "");
            if (command.startsWith("Add")) {
                entry.watched.add(event + "|" + p.getOrDefault("notes", "") + "|" + p.getOrDefault("how", ""));
            } else if (!entry.watched.removeIf(w -> w.startsWith(event + "|"))) {
                return failed("No such watched event.");
            }
            entry.personalDataChanged = nextStamp();
            return ok(touch(user), "");
        }
        if (command.startsWith("Remove") && command.contains("Collection")) {
            return remove(user, kind, id, "true".equalsIgnoreCase(p.get("removemovies")));
        }
        if (command.startsWith("PostChange") && command.contains("InCollection")) {
            Entry entry = user.collection.get(key(kind, id));
            if (entry == null) return failed("The item is not in the collection.");
            entry.personalData = bodyText;
            entry.personalDataChanged = nextStamp();
            return ok(touch(user), "");
        }
        if (command.startsWith("Change") && (command.endsWith("Language") || command.endsWith("Country"))) {
            // the language or country the user's copy of the item is shown in; its loads answer in it
            Entry entry = user.collection.get(key(kind, id));
            if (entry == null) return failed("The item is not in the collection.");
            if (command.endsWith("Language")) entry.languageCode = p.getOrDefault("languagecode", ""); else entry.country = p.getOrDefault("country", "");
            entry.personalDataChanged = nextStamp();
            return ok(touch(user), "");
        }
        if (command.startsWith("Load") || command.startsWith("Get")) {
            CatalogueItem item = catalogue.get(key(kind, id));
            Entry entry = user.collection.get(key(kind, id));
            if (item == null && entry == null) {
                return failed("No " + kind + " with id " + id + ".");
            }
            if (command.equals("LoadMovieInheritedCover")) {
                return item.childrenXml.contains("<Poster") ? ok("", item.childrenXml) : "<Response status=\"notfound\">No cover.</Response>";
            }
            String selected = user.selectedImages.get(key(kind, id));
            if (command.endsWith("Posters") || command.endsWith("Poster")) {
                return ok("", withRatings(withSelected(elementsNamed((item != null ? item : entry.item).childrenXml, "Poster"), selected), user));
            }
            String backdrop = user.selectedImages.get(key(kind, id) + "#Backdrop");
            String xml = withRatings(withSelected(itemXml(item != null ? item : entry.item, entry), selected), user);
            return ok("", backdrop == null ? xml : xml.replace("<Backdrop Id=\"" + backdrop + "\"", "<Backdrop Id=\"" + backdrop + "\" IsUserSelected=\"true\""));
        }
        return failed("Unknown command " + command + ".");
    }

    /**
     * A title's data contributed as an uploaded document (Contribute{Movie,Serie,Episode,
     * MovieCollection,DiscTitle}Data xmlfile=...): the text of each element of its Global,
     * LanguageSpecific and CountrySpecific parts becomes the catalogue item's attribute of that name
     * (Year as ProductionYear, a Global one that CountrySpecific repeats as Original...), its Movies the MovieIDs of a collection, its Discs the title's Disc
     * children. Without an id the item is new: it gets one, and goes into the contributor's
     * collection with the document's collection number and group. The reply names the item's id
     * (TitleID, MovieID ...).
     */
    private String contribute(User user, String kind, String id, Map<String, String> p) throws Exception {
        byte[] file = files.get(p.getOrDefault("xmlfile", ""));
        if (file == null) return failed("The data file was not uploaded.");
        Element root = parse(new String(file, StandardCharsets.UTF_8)).getDocumentElement();
        boolean created = id.isEmpty();
        if (created) id = java.util.UUID.randomUUID().toString();
        CatalogueItem item = catalogue.get(key(kind, id));
        if (item == null && !created) return failed("No " + kind + " with id " + id + ".");
        if (item == null) {
            item = new CatalogueItem(kind, id);
            catalogue.put(key(kind, id), item);
        }
        org.w3c.dom.NodeList country = root.getElementsByTagName("CountrySpecific");
        for (String part : new String[]{"Global", "LanguageSpecific", "CountrySpecific"}) {
            if (root.getElementsByTagName(part).getLength() == 0) continue;
            org.w3c.dom.NodeList fields = root.getElementsByTagName(part).item(0).getChildNodes();
            for (int i = 0; i < fields.getLength(); i++) {
                // a field given as its Value (a series' ParentalRating) is that value's text
                if (!(fields.item(i) instanceof Element) || ((Element) fields.item(i)).getElementsByTagName("*").getLength() > ((Element) fields.item(i)).getElementsByTagName("Value").getLength()) continue;
                String name = ((Element) fields.item(i)).getTagName(), value = fields.item(i).getTextContent().trim();
                // a Global field that the CountrySpecific part names too (a series' FirstAired) is the original one
                if (part.equals("Global") && country.getLength() > 0 && ((Element) country.item(0)).getElementsByTagName(name).getLength() > 0) name = "Original" + name;
                if (!value.isEmpty() && !name.equals("Id")) item.attributes.put(name.equals("Year") ? "ProductionYear" : name, value);
            }
        }
        // a title's genres, spoken languages, production countries and companies, a disc title's studios and region codes: the names of their elements, "|" between them, as a title's Genres are listed
        for (String list : new String[]{"Genres", "SpokenLanguages", "ProductionCountries", "ProductionCompanies", "Studios", "RegionCodes"}) {
            if (root.getElementsByTagName(list).getLength() == 0) continue;
            java.util.StringJoiner names = new java.util.StringJoiner("|");
            org.w3c.dom.NodeList entries = root.getElementsByTagName(list).item(0).getChildNodes();
            for (int i = 0; i < entries.getLength(); i++) if (entries.item(i) instanceof Element) names.add(entries.item(i).getTextContent().trim());
            if (names.length() > 0) item.attributes.put(list, names.toString());
        }
        // a title's id on IMDb: its RemoteID of the site IMDB (a movie names it SiteName, a series siteName), which the title's replies name ImdbId
        org.w3c.dom.NodeList remoteIds = root.getElementsByTagName("RemoteID");
        for (int i = 0; i < remoteIds.getLength(); i++) {
            Element remote = (Element) remoteIds.item(i);
            if ((remote.getAttribute("SiteName") + remote.getAttribute("siteName")).equals("IMDB") && !remote.getTextContent().trim().isEmpty()) item.attributes.put("ImdbId", remote.getTextContent().trim());
        }
        if (root.getElementsByTagName("Movies").getLength() > 0) {
            StringBuilder movies = new StringBuilder();
            for (int i = 0; i < root.getElementsByTagName("Movie").getLength(); i++) {
                movies.append(movies.length() == 0 ? "" : ",").append(root.getElementsByTagName("Movie").item(i).getTextContent().trim());
            }
            item.attributes.put("MovieIDs", movies.toString());
        }
        // a disc title's discs, each a Disc element as the add-missing-data screen sends them
        replaceChildren(item, (Element) root.getElementsByTagName("Discs").item(0));
        // its subtitles and audio tracks, each a Subtitle or AudioTrack element as the add-missing-data screen sends them
        replaceChildren(item, (Element) root.getElementsByTagName("Subtitles").item(0));
        replaceChildren(item, (Element) root.getElementsByTagName("AudioTracks").item(0));
        // a disc title's formats as sent (none when its DiscTypes are empty), their names listed as its genres are
        if (root.getElementsByTagName("DiscTypes").getLength() > 0) {
            java.util.StringJoiner formats = new java.util.StringJoiner("|");
            for (int i = 0; i < root.getElementsByTagName("DiscType").getLength(); i++) formats.add(root.getElementsByTagName("DiscType").item(i).getTextContent().trim());
            item.attributes.put("DiscTypes", formats.toString());
        }
        user.pointsMonth++;
        user.pointsYear++;
        String stamp = syncAttribute(user);
        if (created) {
            String personalData = "<PersonalData><CollectionNumber>" + esc(firstText(root, "CollectionNumber")) + "</CollectionNumber><Group>"
                    + esc(firstText(root, "Group")) + "</Group></PersonalData>";
            addEntry(user, item, p, personalData, new StringBuilder());
            stamp = touch(user);
        }
        return ok(stamp + " " + kind + "ID=\"" + id + "\"", "");
    }

    /** The value's child elements (discs, audio tracks, movies) replace the item's children of their tag; false when it holds none. */
    private boolean replaceChildren(CatalogueItem item, Element value) throws Exception {
        org.w3c.dom.NodeList children = value == null ? null : value.getChildNodes();
        StringBuilder elements = new StringBuilder();
        for (int i = 0; children != null && i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element child = (Element) children.item(i);
                Document one = parse("<" + child.getTagName() + "/>");
                one.replaceChild(one.importNode(child, true), one.getDocumentElement());
                elements.append(toText(one));
            }
        }
        if (elements.length() == 0) return false;
        String tag = ((Element) value.getElementsByTagName("*").item(0)).getTagName();
        item.childrenXml = item.childrenXml.replaceAll("<" + tag + "\\b[^>]*?(/>|>.*?</" + tag + ">)", "") + elements;
        return true;
    }

    /** The disc answers' names of what the add-missing-data screen sends as MasteredIn4K and BluRay3D. */
    private static final Map<String, String> ANSWER_NAMES = Map.of("MasteredIn4K", "Mastered4K", "BluRay3D", "Is3d");

    /**
     * A field-by-field contribution (the Contribution document of the add-missing-data screen):
     * DataType/DataValue and DataType2/DataValue2 become the catalogue item's attributes of those
     * names (a disc's flags under ANSWER_NAMES); a value given as elements (discs, audio tracks, movies) replaces the item's children
     * of those tags; a ParentalRating is kept as a created title's. The contributor earns a point.
     */
    private String addMissingData(User user, String kind, String id, String body) throws Exception {
        CatalogueItem item = catalogue.get(key(kind, id));
        if (item == null) return failed("No " + kind + " with id " + id + ".");
        Element root = parse(body).getDocumentElement();
        String dataType = firstText(root, "DataType");
        if (dataType.isEmpty()) return failed("The contribution names no data type.");
        if (dataType.equals("ParentalRating")) {
            // the rating's number (a disc's has "|" and whether it is a TV rating after it) and its cause: a movie's Rating and RatingCause
            String name = kind.equals(MOVIE) ? "Rating" : "ParentalRating";
            item.attributes.put(name, firstText(root, "DataValue").split("\\|")[0]);
            item.attributes.put(name + "Cause", firstText(root, "DataValue2"));
        } else {
            if (!replaceChildren(item, (Element) root.getElementsByTagName("DataValue").item(0))) {
                item.attributes.put(ANSWER_NAMES.getOrDefault(dataType, dataType), firstText(root, "DataValue"));
            }
            String dataType2 = firstText(root, "DataType2");
            if (!dataType2.isEmpty()) item.attributes.put(ANSWER_NAMES.getOrDefault(dataType2, dataType2), firstText(root, "DataValue2"));
        }
        user.pointsMonth++;
        user.pointsYear++;
        return ok("", esc("Thank you: " + dataType + " of " + item.attributes.getOrDefault("Title", item.id) + " is updated."));
    }

    /**
     * Friends and profiles: a friend request puts "sent" on the asker's side and "received" on the
     * other's; the other approves (both "friend"), blocks or ignores it. The key of every friend
     * action is the other user's name. Null for the commands of other jobs.
     */
    private String social(String command, Map<String, String> p, String username, User user) {
        String other = p.getOrDefault(command.equals("AddFriend") ? "usernameoremail" : "key", "");
        User otherUser = users.get(other);
        String mine = user.relations.get(other);
        switch (command) {
            case "GetUserInfo": {
                // User ids are the user names.
                String id = p.getOrDefault("userid", "");
                User shown = users.get(id);
                if (shown == null) return failed("No such user.");
                String relation = String.valueOf(user.relations.get(id));
                int titles = 0, series = 0, movies = 0;
                for (String k : shown.collection.keySet()) {
                    if (k.startsWith(TITLE + ":")) titles++;
                    else if (k.startsWith(SERIE + ":")) series++;
                    else if (k.startsWith(MOVIE + ":")) movies++;
                }
                return ok("", "<User UserId=\"" + esc(id) + "\" Username=\"" + esc(id) + "\" Name=\"" + esc(shown.name)
                        + "\" AvatarUrl=\"" + avatarUrl(shown)
                        + "\" Locked=\"" + id.equals(username) + "\" Dirty=\"" + (id.equals(username) && id.startsWith("tmp-"))
                        + "\" Favorite=\"" + relation.equals("friend") + "\" Hidden=\"" + relation.equals("sent")
                        + "\" Listed=\"" + relation.equals("received") + "\" Verified=\"" + relation.equals("blocked")
                        + "\" Score=\"" + titles + "\" Version=\"" + series + "\" SortOrder=\"" + movies + "\"><Person PhotoUrl=\"" + esc(id) + "\"/></User>");
            }
            case "GetFriends": {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> r : user.relations.entrySet()) {
                    User u = users.get(r.getKey());
                    sb.append("<Friend FriendId=\"").append(esc(r.getKey())).append("\" OriginalName=\"").append(esc(r.getKey()))
                            .append("\" Name=\"").append(esc(u == null ? "" : u.name)).append("\" PhotoUrl=\"")
                            .append(u == null ? "" : avatarUrl(u)).append("\" Owned=\"").append(r.getValue().equals("friend"))
                            .append("\" Marked=\"").append(r.getValue().equals("received")).append("\" Seen=\"").append(r.getValue().equals("blocked"))
                            .append("\" Hidden=\"").append(r.getValue().equals("ignored")).append("\"/>");
                }
                return ok(" totalcount=\"" + user.relations.size() + "\"", sb.toString());
            }
            case "AddFriend":
                if (otherUser == null) return failed("No user has this user name or e-mail address.");
                if (other.equals(username) || mine != null && !mine.equals("received")) return failed("You already asked this user.");
                if ("blocked".equals(otherUser.relations.get(username))) return ok("", "");
                relate(username, user, other, otherUser, mine == null ? "sent" : "friend", mine == null ? "received" : "friend");
                return ok("", "");
            case "ApproveFriend":
                if (mine == null || mine.equals("friend") || mine.equals("sent")) return failed("No friend request from this user.");
                relate(username, user, other, otherUser, "friend", "friend");
                return ok("", "");
            case "BlockFriendRequest":
            case "IgnoreFriendRequest":
                if (!"received".equals(mine)) return failed("No friend request from this user.");
                user.relations.put(other, command.startsWith("Block") ? "blocked" : "ignored");
                return ok("", "");
            case "ResendFriendRequest":
                return "sent".equals(mine) ? ok("", "") : failed("No friend request to this user.");
            case "CancelFriendRequest":
            case "CancelFriendship":
                if (!(command.equals("CancelFriendship") ? "friend" : "sent").equals(mine)) return failed("Nothing to cancel.");
                user.relations.remove(other);
                otherUser.relations.remove(username);
                return ok("", "");
            case "SetAccountDetails": {
                // a temporary account becomes a real one under the new name, keeping its collection
                String newName = p.getOrDefault("newusername", "");
                if (newName.isEmpty() || p.getOrDefault("newpassword", "").isEmpty()) return failed("User name and password are required.");
                if (!newName.equals(username) && users.containsKey(newName)) return failed("The user name is already taken.");
                users.remove(username);
                user.password = p.get("newpassword");
                user.name = p.getOrDefault("newname", user.name);
                user.email = p.getOrDefault("newemail", user.email);
                users.put(newName, user);
                return ok(syncAttribute(user), "");
            }
            case "GetTitleStatusOfFriends":
            case "GetMovieStatusOfFriends": {
                // the user's friends that own the item, with the group it has in each collection and the friend's avatar
                boolean title = command.startsWith("GetTitle");
                String key = key(title ? TITLE : MOVIE, p.getOrDefault(title ? "titleid" : "movieid", "").toLowerCase(Locale.US));
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> r : user.relations.entrySet()) {
                    User friend = users.get(r.getKey());
                    Entry entry = friend == null || !r.getValue().equals("friend") ? null : friend.collection.get(key);
                    if (entry == null) continue;
                    java.util.regex.Matcher group = java.util.regex.Pattern.compile("<Group>([^<]*)</Group>").matcher(entry.personalData);
                    sb.append("<Friend UserName=\"").append(esc(r.getKey())).append("\" FullName=\"").append(esc(friend.name))
                            .append("\" ElementType=\"").append(title ? "DiscTitle" : "Movie").append("\" ID=\"").append(esc(entry.item.id))
                            .append("\" Type=\"").append(esc(entry.item.attributes.getOrDefault("Type", ""))).append("\" Group=\"")
                            .append(group.find() ? esc(group.group(1)) : "").append("\" Avatar=\"")
                            .append(avatarUrl(friend)).append("\"/>");
                }
                return ok("", sb.toString());
            }
            case "GetFriendUserCollectionSections":
            case "GetFriendUserCollection": {
                // A friend's collection, sorted by the field the app names (sortby, else title) and counted by first letter, or in one section when combined.
                String friendName = p.getOrDefault("user", "");
                if (!"friend".equals(user.relations.get(friendName))) return failed("This user is not your friend.");
                List<String[]> rows = new ArrayList<>();
                String filter = p.getOrDefault("searchfilter", "").toLowerCase(Locale.US);
                String sortBy = p.getOrDefault("sortby", "title");
                for (Entry e : users.get(friendName).collection.values()) {
                    String type = e.item.kind.equals(TITLE) ? "DiscTitle" : e.item.kind.equals(SERIE) ? "TVSeries" : e.item.kind.equals(MOVIE) ? "Movie" : null;
                    String title = e.item.attributes.getOrDefault("Title", "");
                    java.util.regex.Matcher lentDue = java.util.regex.Pattern.compile("<LentDue>([^<]*)</LentDue>").matcher(e.personalData);
                    // the cover as the friend's own collection takes it: the poster the friend chose, else the best rated; a disc title's its front cover
                    String cover = e.item.attributes.containsKey("FrontCover") ? getBaseUrl() + "files/" + esc(e.item.attributes.get("FrontCover"))
                            : preferredPosterFile(withSelected(e.item.childrenXml, users.get(friendName).selectedImages.get(key(e.item.kind, e.item.id))));
                    java.util.regex.Matcher added = java.util.regex.Pattern.compile("<Added>([^<]*)</Added>").matcher(e.personalData);
                    // the last watched is the latest of the friend's watches
                    String lastWatched = "";
                    for (String w : e.watched) if (sortValue(w.split("\\|")[0]) > sortValue(lastWatched)) lastWatched = w.split("\\|")[0];
                    // its Type: a created disc's the first of the formats it was sent
                    String[] row = {title, e.item.id, type, e.item.attributes.getOrDefault("ProductionYear", ""), lentDue.find() ? lentDue.group(1) : "", cover, added.find() ? added.group(1) : "", lastWatched, "", e.item.attributes.getOrDefault("Type", e.item.attributes.getOrDefault("DiscTypes", "").split("\\|")[0])};
                    // the value sorted by: the added date, the last watched, else the item's field of that name
                    for (Map.Entry<String, String> a : e.item.attributes.entrySet()) if (a.getKey().equalsIgnoreCase(sortBy)) row[8] = a.getValue();
                    row[8] = sortBy.equals("addeddate") ? row[6] : sortBy.equals("lastwatched") ? row[7] : row[8];
                    if (type != null && title.toLowerCase(Locale.US).contains(filter)) rows.add(row);
                }
                // by the field's value (a number or date, missing ones first), then by title
                rows.sort((a, b) -> (sortBy.equals("title") || Double.compare(sortValue(a[8]), sortValue(b[8])) == 0 ? a[0].compareToIgnoreCase(b[0])
                        : Double.compare(sortValue(a[8]), sortValue(b[8]))) * ("desc".equals(p.get("sortdirection")) ? -1 : 1));
                StringBuilder sb = new StringBuilder();
                if (command.endsWith("Sections") && "true".equals(p.get("combine"))) {
                    return ok("", "<sections><section StartingLetter=\"\" ElementCount=\"" + rows.size() + "\"/></sections>");
                }
                if (command.endsWith("Sections")) {
                    for (int i = 0; i < rows.size(); ) {
                        String letter = rows.get(i)[0].isEmpty() ? "#" : rows.get(i)[0].substring(0, 1).toUpperCase(Locale.US);
                        int n = 0;
                        while (i < rows.size() && (rows.get(i)[0].isEmpty() ? "#" : rows.get(i)[0].substring(0, 1).toUpperCase(Locale.US)).equals(letter)) { i++; n++; }
                        sb.append("<section StartingLetter=\"").append(esc(letter)).append("\" ElementCount=\"").append(n).append("\"/>");
                    }
                    return ok("", "<sections>" + sb + "</sections>");
                }
                int from = Integer.parseInt(p.getOrDefault("from", "1")), to = Integer.parseInt(p.getOrDefault("to", "" + rows.size()));
                for (int i = Math.max(from, 1); i <= Math.min(to, rows.size()); i++) {
                    String[] r = rows.get(i - 1);
                    sb.append("<element Title=\"").append(esc(r[0])).append("\" ID=\"").append(esc(r[1])).append("\" ElementType=\"").append(r[2]).append("\" Type=\"").append(esc(r[9]))
                            .append("\" ProductionYear=\"").append(esc(r[3])).append("\" LentDue=\"").append(esc(r[4]))
                            // the poster's File, escaped as its XML holds it
                            .append("\" Cover=\"").append(r[5]).append("\" AddedDate=\"").append(esc(r[6])).append("\" LastWatched=\"").append(esc(r[7])).append("\"/>");
                }
                return ok("", "<elements>" + sb + "</elements>");
            }
            default:
                return null;
        }
    }

    private static void relate(String username, User user, String other, User otherUser, String mine, String theirs) {
        user.relations.put(other, mine);
        otherUser.relations.put(username, theirs);
    }

    private void fileReport(String command, String username, Map<String, String> p) {
        Map<String, String> report = new LinkedHashMap<>(p);
        report.put("command", command);
        report.put("username", username);
        report.remove("password");
        reports.add(report);
    }

    private String add(User user, String kind, String id, Map<String, String> p, String personalData, boolean addMovies) throws Exception {
        CatalogueItem item = catalogue.get(key(kind, id));
        if (item == null) {
            return failed("No " + kind + " with id " + id + ".");
        }
        StringBuilder added = new StringBuilder();
        addEntry(user, item, p, personalData, added);
        String movieId = item.attributes.get("MovieID");
        if (addMovies && movieId != null && catalogue.containsKey(key(MOVIE, movieId.toLowerCase(Locale.US)))) {
            addEntry(user, catalogue.get(key(MOVIE, movieId.toLowerCase(Locale.US))), p, "", added);
        }
        return ok(touch(user), added.toString());
    }

    private void addEntry(User user, CatalogueItem item, Map<String, String> p, String personalData, StringBuilder added) throws Exception {
        Entry entry = user.collection.get(key(item.kind, item.id));
        if (entry == null) {
            entry = new Entry(item);
            user.collection.put(key(item.kind, item.id), entry);
        }
        if (!personalData.isEmpty() || entry.personalData.isEmpty()) {
            entry.personalData = personalData;
        }
        // an entry is dated the day it is added where its personal data gives no date (the app sends its Added empty)
        Document pd = parse(entry.personalData.isEmpty() ? "<PersonalData/>" : entry.personalData);
        if (firstText(pd.getDocumentElement(), "Added").isEmpty()) {
            setChild(pd, "Added", new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).format(new Date()));
            entry.personalData = toText(pd);
        }
        entry.languageCode = p.getOrDefault("languagecode", entry.languageCode);
        entry.country = p.getOrDefault("country", entry.country);
        entry.personalDataChanged = nextStamp();
        added.append('<').append(item.kind).append(" ID=\"").append(item.id).append("\"/>");
    }

    private String remove(User user, String kind, String id, boolean removeMovies) {
        Entry entry = user.collection.remove(key(kind, id));
        if (entry == null) {
            return failed("The item is not in the collection.");
        }
        StringBuilder removed = new StringBuilder();
        removed.append('<').append(kind).append(" ID=\"").append(id).append("\"/>");
        String movieId = entry.item.attributes.get("MovieID");
        if (removeMovies && movieId != null) {
            String movieKey = key(MOVIE, movieId.toLowerCase(Locale.US));
            boolean usedElsewhere = false;
            for (Entry other : user.collection.values()) {
                usedElsewhere |= other.item.kind.equals(TITLE) && movieId.equalsIgnoreCase(other.item.attributes.get("MovieID"));
            }
            if (!usedElsewhere && user.collection.remove(movieKey) != null) {
                removed.append("<Movie ID=\"").append(movieId.toLowerCase(Locale.US)).append("\"/>");
            }
        }
        return ok(touch(user), removed.toString());
    }

    /** The user's collection as the sync reads it: one element per item with its change stamps. */
    private String collectionList(User user) {
        StringBuilder sb = new StringBuilder();
        for (Entry e : user.collection.values()) {
            if (e.item.kind.equals(EPISODE)) continue;
            // series and movie collections name the personal-data stamp with a lower-case c
            String pdName = e.item.kind.equals(TITLE) ? "PersonalDataChanged" : "PersonalDatachanged";
            sb.append('<').append(e.item.kind).append(" ID=\"").append(e.item.id).append("\" ").append(pdName).append("=\"")
                    .append(e.personalDataChanged).append("\" CollectionNumber=\"").append(collectionNumber(e)).append('"');
            if (!e.languageCode.isEmpty()) sb.append(" LanguageCode=\"").append(esc(e.languageCode)).append('"');
            if (!e.country.isEmpty()) sb.append(" Country=\"").append(esc(e.country)).append('"');
            for (Map.Entry<String, String> a : e.item.attributes.entrySet()) {
                if (a.getKey().endsWith("Changed") || a.getKey().endsWith("ID") || a.getKey().startsWith("NumberOf")
                        || a.getKey().equals("WorksAsTVSeries") || a.getKey().equals("OnlyDiscConnected") || a.getKey().equals("LastEpisodeAdded")) {
                    sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
                }
            }
            sb.append("/>");
        }
        return ok(syncAttribute(user), sb.toString());
    }

    private String collectionNumber(Entry e) {
        try {
            Document pd = parse(e.personalData);
            String number = pd.getDocumentElement().getElementsByTagName("CollectionNumber").item(0).getTextContent();
            return number.isEmpty() ? "-1" : number;
        } catch (Exception ex) {
            return "-1";
        }
    }

    /** A value as a friend's collection sorts it: a number, else a date as the service writes them, else the lowest. */
    private static double sortValue(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            for (String pattern : new String[] {"M/d/yyyy h:mm:ss a", "M/d/yyyy", "M-d-yyyy"}) {
                try {
                    return new SimpleDateFormat(pattern, Locale.US).parse(value).getTime();
                } catch (java.text.ParseException notThis) {
                    // the next pattern
                }
            }
            return Double.NEGATIVE_INFINITY;
        }
    }

    /** The elements of the tag among an item's children, one after the other. */
    private static String elementsNamed(String xml, String tag) {
        StringBuilder sb = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<" + tag + "\\b[^>]*?(/>|>.*?</" + tag + ">)").matcher(xml);
        while (m.find()) sb.append(m.group());
        return sb.toString();
    }

    /** The File of the poster a collection takes among the Poster elements: the one UserSelected, else the first best rated; "" if none. */
    private static String preferredPosterFile(String xml) {
        String file = "";
        int best = Integer.MIN_VALUE;
        java.util.regex.Matcher poster = java.util.regex.Pattern.compile("<Poster\\b[^>]*").matcher(xml);
        while (poster.find()) {
            java.util.regex.Matcher rating = java.util.regex.Pattern.compile(" Rating=\"(-?\\d+)\"").matcher(poster.group());
            java.util.regex.Matcher found = java.util.regex.Pattern.compile(" File=\"([^\"]*)\"").matcher(poster.group());
            int r = poster.group().contains(" UserSelected=\"true\"") ? Integer.MAX_VALUE : rating.find() ? Integer.parseInt(rating.group(1)) : -1;
            if (r > best) { best = r; file = found.find() ? found.group(1) : ""; }
        }
        return file;
    }

    /** Marks the user's selected poster (UserSelected="true") among the Poster elements of a reply. */
    private static String withSelected(String xml, String selected) {
        if (selected == null) return xml;
        return xml.replace("<Poster ID=\"" + selected + "\"", "<Poster ID=\"" + selected + "\" UserSelected=\"true\"");
    }

    /** Gives the Poster and Backdrop elements of a reply the user's rating of them (UserRating). */
    private static String withRatings(String xml, User user) {
        for (Map.Entry<String, String> r : user.imageRatings.entrySet()) {
            String[] image = r.getKey().split("#", 2);
            String start = "<" + image[0] + (image[0].equals("Poster") ? " ID=\"" : " Id=\"") + image[1] + "\"";
            xml = xml.replace(start, start + " UserRating=\"" + r.getValue() + "\"");
        }
        return xml;
    }

    private String itemXml(CatalogueItem item, Entry entry) {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(item.kind).append(" ID=\"").append(item.id).append('"');
        if (entry != null) {
            sb.append(" PersonalDataChanged=\"").append(entry.personalDataChanged).append('"');
            if (!entry.languageCode.isEmpty() && !item.attributes.containsKey("Language")) sb.append(" Language=\"").append(esc(entry.languageCode)).append('"');
            if (!entry.country.isEmpty() && !item.attributes.containsKey("Country")) sb.append(" Country=\"").append(esc(entry.country)).append('"');
            // an episode of the user's collection says so (the app keeps it as the episode's isHidden)
            if (item.kind.equals(EPISODE)) sb.append(" Hidden=\"True\"");
        }
        for (Map.Entry<String, String> a : item.attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
        }
        // a title of a box set (one whose element holds it) names that box set
        for (CatalogueItem boxSet : catalogue.values()) {
            if (item.kind.equals(TITLE) && boxSet.kind.equals(TITLE) && boxSet.childrenXml.toLowerCase(Locale.US).contains("<title id=\"" + item.id + "\"")) {
                sb.append(" ParentTitleID=\"").append(boxSet.id).append('"');
                break;
            }
        }
        sb.append('>').append(item.childrenXml);
        // a collection's and a list's movies, and a series disc's episodes, each an element with its data (without its children)
        String childKind = item.kind.equals(TITLE) ? EPISODE : MOVIE;
        for (String movieId : item.kind.equals(MOVIE_COLLECTION) || item.kind.equals(LIST) || item.kind.equals(TITLE) ? item.attributes.getOrDefault(childKind + "IDs", "").split(",") : new String[0]) {
            CatalogueItem movie = catalogue.get(key(childKind, movieId.trim().toLowerCase(Locale.US)));
            if (movie == null) continue;
            String xml = itemXml(movie, null);
            sb.append(xml, 0, xml.indexOf('>')).append("/>");
        }
        if (entry != null) {
            sb.append(entry.personalData.replaceFirst("^<\\?xml[^>]*>", ""));
            for (String w : entry.watched) {
                String[] f = w.split("\\|", -1);
                sb.append("<Watched Date=\"").append(esc(f[0])).append("\" Name=\"").append(esc(f[1])).append("\" Notes=\"")
                        .append(esc(f[2])).append("\" How=\"").append(esc(f[3])).append("\"/>");
            }
        }
        return sb.append("</").append(item.kind).append('>').toString();
    }

    private String search(String command, Map<String, String> p) {
        String kind = command.contains("DiscTitle") ? TITLE : command.contains("MovieCollection") ? MOVIE_COLLECTION
                : command.contains("Serie") ? SERIE : command.contains("List") && !command.startsWith("List") ? LIST : MOVIE;
        String title = p.getOrDefault("title", "").toLowerCase(Locale.US);
        String barcode = p.get("barcode");
        StringBuilder sb = new StringBuilder();
        if (command.endsWith("Backdrop")) {
            // a backdrop search names one item (imdbid, serieguid, moviecollectionguid): the reply holds its Backdrop children
            String named = p.getOrDefault("imdbid", p.getOrDefault("serieguid", p.getOrDefault("moviecollectionguid", "")));
            for (CatalogueItem item : catalogue.values()) {
                if (!item.kind.equals(kind) || !(item.id.equalsIgnoreCase(named) || named.equals(item.attributes.get("ImdbId")))) continue;
                sb.append(elementsNamed(item.childrenXml, "Backdrop"));
            }
            return ok("", sb.toString());
        }
        User asking = users.get(p.getOrDefault("username", ""));
        for (CatalogueItem item : catalogue.values()) {
            if (!item.kind.equals(kind)) continue;
            // another user's personal item is not found, as GetLists leaves it out; the asking user's own (in the collection, or created) is
            if ("True".equals(item.attributes.get("Personal")) && (asking == null || !asking.collection.containsKey(key(kind, item.id))
                    && !p.get("username").equals(item.attributes.get("CreatorId")))) continue;
            boolean match = barcode != null ? barcode.equals(item.attributes.get("Barcode"))
                    : item.attributes.getOrDefault("Title", "").toLowerCase(Locale.US).contains(title);
            // a disc search for one country finds only that country's releases
            String country = p.getOrDefault("country", "");
            match &= country.isEmpty() || country.equalsIgnoreCase(item.attributes.getOrDefault("ReleaseCountry", country));
            if (command.endsWith("ByPeriod")) {
                // released (ReleaseDate of discs, CountryReleaseDate of movies) on a day of the period (datefrom, dateto: yyyy-MM-dd)
                LocalDate released = dayOf(item.attributes.getOrDefault(kind.equals(TITLE) ? "ReleaseDate" : "CountryReleaseDate", ""));
                match &= released != null && !released.isBefore(LocalDate.parse(p.get("datefrom")))
                        && !released.isAfter(LocalDate.parse(p.get("dateto")));
            }
            if (match) sb.append(itemXml(item, null));
        }
        return ok("", sb.toString());
    }

    /** The day of a catalogue date in a form the app reads (M/d/yyyy h:mm:ss a, M-d-yyyy, M/d/yyyy, or milliseconds), null for none. */
    private static LocalDate dayOf(String date) {
        if (date.matches("-?\\d+")) return Instant.ofEpochMilli(Long.parseLong(date)).atZone(ZoneOffset.UTC).toLocalDate();
        for (String form : new String[] {"M/d/yyyy h:m:s a", "M-d-yyyy", "M/d/yyyy"}) {
            try {
                return LocalDate.parse(date, DateTimeFormatter.ofPattern(form, Locale.US));
            } catch (DateTimeParseException e) {
                // not this form
            }
        }
        return null;
    }

    private String kindOf(String command) {
        if (command.contains("MovieCollection")) return MOVIE_COLLECTION;
        if (command.contains("Episode")) return EPISODE;
        if (command.contains("Serie") || command.contains("TV")) return SERIE;
        if (command.contains("Movie")) return MOVIE;
        if (command.contains("List")) return LIST;
        if (command.contains("Title") || command.contains("Disc")) return TITLE;
        return null;
    }

    private static String idOf(Map<String, String> p) {
        for (String name : ID_PARAMS) {
            if (p.containsKey(name)) return p.get(name).toLowerCase(Locale.US);
        }
        return "";
    }

    private String touch(User user) {
        user.synchronizedDate = nextStamp();
        return syncAttribute(user);
    }

    private static String syncAttribute(User user) {
        return " SynchronizedDate=\"" + user.synchronizedDate + "\"";
    }

    /** A date stamp that differs from every earlier one: at least one second after the last. */
    private String nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1000);
        return new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).format(new Date(lastStamp));
    }

    private static String pointsAttributes(User user, String feature) {
        String grace = user.gracePeriods.get(feature);
        return " UserPoints=\"" + user.pointsYear + "\" UserPointsMonth=\"" + user.pointsMonth + "\" UserPointsYear=\"" + user.pointsYear + '"'
                + (grace == null ? "" : " FeatureGracePeriodEnd=\"" + grace + '"');
    }

    /** The item's whole-number attribute, 0 for none. */
    private static int number(CatalogueItem item, String name) {
        String value = item.attributes.getOrDefault(name, "");
        return value.matches("-?\\d+") ? Integer.parseInt(value) : 0;
    }

    private static String firstText(Element root, String tag) {
        return root.getElementsByTagName(tag).getLength() == 0 ? "" : root.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    private static String ok(String attributes, String children) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response status=\"ok\"" + attributes + ">" + children + "</Response>";
    }

    private static String failed(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response status=\"failed\">" + esc(message) + "</Response>";
    }

    /** A stored preference inside its reply element: an XML document as elements, other text escaped. */
    private static String content(String stored) {
        String text = stored.trim().replaceFirst("^<\\?xml[^>]*\\?>", "");
        return text.startsWith("<") ? text : esc(stored);
    }

    /** The address of the user's uploaded avatar, empty when none was uploaded. */
    private String avatarUrl(User u) {
        return u.avatar == null ? "" : esc(getBaseUrl() + "files/" + u.avatar);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static void setChild(Document doc, String name, String text) {
        Element root = doc.getDocumentElement();
        if (root.getElementsByTagName(name).getLength() == 0) {
            root.appendChild(doc.createElement(name));
        }
        Element child = (Element) root.getElementsByTagName(name).item(0);
        child.setTextContent(text);
    }

    private static String toText(Document doc) throws Exception {
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
