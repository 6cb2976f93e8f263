/*
 * Sends the legacy commands listed in Command synchronously, always with login credentials, and
 * turns the XML reply into plain maps. sendCommand routes list-type commands to requestLists and
 * all others to requestStatus. Both record the command in currentCommand, run startRequest and, on
 * success, pass the parsed document to parseLists or parseStatus, which read currentCommand to
 * decide which attributes or child elements to collect. On failure they return null and append the
 * error text to the caller's StringBuffer.
 */
package app.params;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommandResponseParser extends ApiRequest {

    /**
     * Each constant carries the exact command name sent to the server as the command parameter.
     */
    public enum Command {
        CommandChangeUserDetails("ChangeUserDetails"),
        CommandSearchUsers("SearchUsers"),
        CommandGetFriendUserCollectionSections("GetFriendUserCollectionSections"),
        CommandGetFriendUserCollection("GetFriendUserCollection"),
        CommandReportMissingMovie("ReportMissingMovie"),
        CommandReportMissingTVSeries("ReportMissingTVSeries"),
        CommandReportMovieElementIncorrectData("ReportMovieElementIncorrectData"),
        CommandReportMovieCollectionElementIncorrectData("ReportMovieCollectionElementIncorrectData"),
        CommandReportTVElementIncorrectData("ReportTVElementIncorrectData"),
        CommandLoadMovieBackdrops("LoadMovieBackdrops"),
        CommandLoadMovieCollectionBackdrops("LoadMovieCollectionBackdrops"),
        CommandLoadSerieBackdrops("LoadSerieBackdrops"),
        CommandTransferCollection("TransferCollection");

        private final String label;

        Command(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Command of the request in progress. The parsers branch on it, so one instance runs one
     * command at a time.
     */
    private Command currentCommand;

    /**
     * Left empty because every request here is synchronous: results are read right after
     * startRequest returns.
     */
    @Override
    protected void onComplete() {
    }

    /**
     * Sends a legacy command: the commands that answer with lists (users, sections, elements,
     * backdrops) are read with requestLists, the others with requestStatus.
     */
    public HashMap sendCommand(Command command, HashMap params, StringBuffer message, int timeout) {
        // Both branches return null and fill message when the request fails. TransferCollection,
        // ChangeUserDetails and the Report commands fall into the default branch.
        switch (command) {
            case CommandSearchUsers:
            case CommandGetFriendUserCollectionSections:
            case CommandGetFriendUserCollection:
            case CommandLoadMovieBackdrops:
            case CommandLoadMovieCollectionBackdrops:
            case CommandLoadSerieBackdrops:
                return requestLists(command, params, message, timeout);
            default:
                return requestStatus(command, params, message, timeout);
        }
    }

    /**
     * Returns a map of the Response element's attributes as chosen by parseStatus, or null with
     * errorMessage appended to message. The buffer is only appended to, never cleared, so earlier
     * text stays in front.
     */
    public HashMap requestStatus(Command command, HashMap params, StringBuffer message, int timeout) {
        HashMap result = null;
        currentCommand = command;
        startRequest(command.getLabel(), params, true, timeout);
        if (errorMessage == null) {
            result = parseStatus(document);
        } else {
            message.append(errorMessage);
        }

        return result;
    }

    /**
     * Same flow as requestStatus, but the document is read by parseLists into lists of attribute
     * maps.
     */
    public HashMap requestLists(Command command, HashMap params, StringBuffer message, int timeout) {
        HashMap result = null;
        currentCommand = command;
        startRequest(command.getLabel(), params, true, timeout);
        if (errorMessage == null) {
            result = parseLists(document);
        } else {
            message.append(errorMessage);
        }

        return result;
    }

    /**
     * Reads fixed attributes from the first Response element: only status for the two
     * ReportMissing commands, otherwise the six synchronization and count fields. Absent
     * attributes are left out rather than stored as null. For example, <Response status="ok"/>
     * yields {status=ok} for ReportMissingMovie, but an empty map for ChangeUserDetails.
     */
    private HashMap parseStatus(final Document response) {
        List<String> keys;
        if (currentCommand == Command.CommandReportMissingMovie
                || currentCommand == Command.CommandReportMissingTVSeries) {
            keys = Collections.singletonList("status");
        } else {
            keys = Arrays.asList("SynchronizedDate", "ClientVersion", "UserPoints",
                                    "TitleCount", "SeriesCount", "MovieCount");
        }

        final HashMap status = new HashMap(4);

        // Relies on the reply containing a Response element, because its attributes are read
        // directly below.
        final NodeList responseList = response.getElementsByTagName("Response");
        final Node responseItem = responseList.item(0);

        for (String key : keys) {
            final Node node = responseItem.getAttributes().getNamedItem(key);
            if (node != null) {
                status.put(key, node.getNodeValue());
            }
        }

        return status;
    }

    /**
     * Builds one list of attribute maps under a key named after the container: users, sections or
     * elements for the three friend commands, and backdrops for the three backdrop commands. A key
     * exists only when its container was found. For example, <Response><Users><User id="7"
     * name="a"/></Users></Response> gives {users=[{id=7, name=a}]}.
     */
    private HashMap parseLists(final Document response) {
        final HashMap result = new HashMap();
        final Node root = response.getElementsByTagName("Response").item(0);

        if (currentCommand == Command.CommandSearchUsers) {
            for (int i = 0; i < root.getChildNodes().getLength(); ++i) {
                final Node item = root.getChildNodes().item(i);
                // Container and item names are compared in lower case, so Users and users both
                // match. Other child nodes, such as whitespace text, are skipped.
                if (item.getNodeName().toLowerCase().equals("users")) {
                    // A second users container would replace the list built from the first.
                    result.put("users", new ArrayList<>());

                    for (int j = 0; j < item.getChildNodes().getLength(); ++j) {
                        final Node user = item.getChildNodes().item(j);
                        if (user.getNodeName().toLowerCase().equals("user")) {
                            final HashMap userData = new HashMap();
                            for (int k = 0; k < user.getAttributes().getLength(); ++k) {
                                final Node setting = user.getAttributes().item(k);
                                userData.put(setting.getNodeName(), setting.getNodeValue());
                            }
                            ((ArrayList) result.get("users")).add(userData);
                        }
                    }
                }
            }
        } else if (currentCommand == Command.CommandGetFriendUserCollectionSections) {
            for (int i = 0; i < root.getChildNodes().getLength(); ++i) {
                final Node item = root.getChildNodes().item(i);
                if (item.getNodeName().toLowerCase().equals("sections")) {
                    result.put("sections", new ArrayList<>());

                    for (int j = 0; j < item.getChildNodes().getLength(); ++j) {
                        final Node section = item.getChildNodes().item(j);
                        if (section.getNodeName().toLowerCase().equals("section")) {
                            final HashMap sectionData = new HashMap();
                            for (int k = 0; k < section.getAttributes().getLength(); ++k) {
                                final Node setting = section.getAttributes().item(k);
                                sectionData.put(setting.getNodeName(), setting.getNodeValue());
                            }
                            ((ArrayList) result.get("sections")).add(sectionData);
                        }
                    }
                }
            }
        } else if (currentCommand == Command.CommandGetFriendUserCollection) {
            for (int i = 0; i < root.getChildNodes().getLength(); ++i) {
                final Node item = root.getChildNodes().item(i);
                if (item.getNodeName().toLowerCase().equals("elements")) {
                    result.put("elements", new ArrayList<>());

                    for (int j = 0; j < item.getChildNodes().getLength(); ++j) {
                        final Node section = item.getChildNodes().item(j);
                        if (section.getNodeName().toLowerCase().equals("element")) {
                            final HashMap sectionData = new HashMap();
                            for (int k = 0; k < section.getAttributes().getLength(); ++k) {
                                final Node setting = section.getAttributes().item(k);
                                sectionData.put(setting.getNodeName(), setting.getNodeValue());
                            }
                            ((ArrayList) result.get("elements")).add(sectionData);
                        }
                    }
                }
            }
        } else if (currentCommand == Command.CommandLoadMovieBackdrops
                || currentCommand == Command.CommandLoadMovieCollectionBackdrops
                || currentCommand == Command.CommandLoadSerieBackdrops) {
            // getElementsByTagName searches all descendants, not just direct children, and is case
            // sensitive, which is why a second lookup with the other spelling follows.
            NodeList children = ((Element) root).getElementsByTagName("Backdrop");
            if (children.getLength() == 0) {
                // Fall back to the lowercase tag name
                children = ((Element) root).getElementsByTagName("backdrop");
            }
            // With no backdrop elements under either spelling, the result stays an empty map.
            if (children.getLength() > 0) {
                result.put("backdrops", new ArrayList<>());
                for (int i = 0; i < children.getLength(); ++i) {
                    final Node section = children.item(i);
                    final HashMap sectionData = new HashMap();
                    for (int j = 0; j < section.getAttributes().getLength(); ++j) {
                        final Node setting = section.getAttributes().item(j);
                        sectionData.put(setting.getNodeName(), setting.getNodeValue());
                    }
                    ((ArrayList) result.get("backdrops")).add(sectionData);
                }
            }
        }

        return result;
    }
}
