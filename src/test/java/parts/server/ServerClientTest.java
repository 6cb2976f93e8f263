/*
 * Drives ApiCall and CommandResponseParser over HTTP against a WebServiceStandIn that is started
 * fresh for each test. The server's URL is committed into the ServerUrl preference, so calls made
 * in the test go to it. setUp registers one account before each test. Most tests then store its
 * credentials with saveCredentials, while the login check passes them as parameters instead.
 * Replies are read back through each call's parser, cast to the endpoint's result type, and
 * compared with the server's own record, such as the collection's SynchronizedDate.
 */
package parts.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import api.response.ElementAdditionalInfo;
import api.response.GenericApiResponseParser;
import app.api.ApiCall;
import app.api.ApiEndpoint;
import app.params.CommandResponseParser;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import settings.AppSettings;
import settings.SettingKey;
import standin.WebServiceStandIn;

/** The web-API transport and the legacy command client, against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

    /**
     * Started in setUp and stopped in tearDown, so each test talks to a server that knows only
     * what that test put there.
     */
    private WebServiceStandIn server;

    @Before
    public void setUp() throws Exception {
        // AppSettings must be initialised before its instance is read on the next lines.
        AppSettings.init(RuntimeEnvironment.getApplication());
        server = new WebServiceStandIn();
        // commit() writes synchronously, so the ApiCall built right after already reads the
        // server's address.
        AppSettings.instance.getPreferences().edit().putString(SettingKey.ServerUrl.name(), server.start()).commit();
        ApiCall create = new ApiCall(ApiEndpoint.CreateUser);
        create.addParam("username", "anna").addParam("password", "secret").addParam("email", "anna@example.org");
        // execute() runs the request on this thread; the assertion message is the call's own error
        // text, so a failed registration says why.
        create.execute();
        assertTrue(create.getError(), create.isSuccessful());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Unchecked cast: the parser's result is taken to be the reply's field map; a different result
     * type fails at the caller.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, String> reply(ApiCall call) {
        return ((GenericApiResponseParser<HashMap<String, String>>) call.getParser()).getResult();
    }

    private static ApiCall checkLogin(String username, String password) {
        ApiCall check = new ApiCall(ApiEndpoint.CheckCollection);
        // Cache and retry are both off, so each check goes to the server and a refusal is not
        // repeated.
        check.setCacheDisabled(true);
        check.setRetryDisabled(true);
        check.addParam("username", username).addParam("password", password);
        check.execute();
        return check;
    }

    @Test
    public void loginCheckAcceptsTheAccountsCredentialsOnly() {
        ApiCall check = checkLogin("anna", "secret");
        // callers read hasError() as "the call went through"
        assertTrue(check.hasError());
        // The reply's SynchronizedDate must equal the date the server keeps for the account.
        assertEquals(server.getSynchronizedDate("anna"), reply(check).get("SynchronizedDate"));

        ApiCall wrong = checkLogin("anna", "guess");
        // A wrong password gives the server's refusal text through getError().
        assertFalse(wrong.isSuccessful());
        assertEquals("Invalid user name or password.", wrong.getError());
    }

    /**
     * The test takes getRating() of the additional info as the number of lists holding the title:
     * 1 for m1, which list l1 names in MovieIDs, and 0 for m2.
     */
    @SuppressWarnings("unchecked")
    private static int listsHolding(ApiCall call) {
        return ((GenericApiResponseParser<ElementAdditionalInfo>) call.getParser()).getResult().getRating();
    }

    private static ApiCall additionalInfo(String movieId) {
        ApiCall call = new ApiCall(ApiEndpoint.LoadElementAdditionalInfo);
        call.addParam("elementtype", "Movie").addParam("elementid", movieId);
        call.execute();
        return call;
    }

    /** The details' pages load side by side: a reply stays its call's own while another thread calls the same endpoint. */
    @Test
    public void eachCallReadsItsOwnReplyWhileAnotherThreadCallsTheSameEndpoint() throws Exception {
        AppSettings.instance.saveCredentials("anna", "secret");
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m1", Map.of("Title", "Alien"), "");
        server.addCatalogueItem(WebServiceStandIn.LIST, "l1", Map.of("Title", "Space horror", "MovieIDs", "m1", "CreatorId", "bob"), "");
        server.addCatalogueItem(WebServiceStandIn.MOVIE, "m2", Map.of("Title", "Heat"), "");
        ApiCall alien = additionalInfo("m1");
        // One-element array so the lambda can hand its call back; join() makes that write visible
        // to this thread.
        ApiCall[] heat = new ApiCall[1];
        Thread otherPage = new Thread(() -> heat[0] = additionalInfo("m2"));
        otherPage.start();
        otherPage.join();
        // The first call had finished before the thread started, so this checks that its parser
        // still holds m1's reply after another call to the same endpoint.
        assertEquals(1, listsHolding(alien));
        // read here, as a task's result is read on the main thread
        assertEquals(0, listsHolding(heat[0]));
    }

    @Test
    public void aTakenUserNameIsRefused() {
        ApiCall again = new ApiCall(ApiEndpoint.CreateUser);
        // Same user name as setUp with another password; the server refuses the name.
        again.addParam("username", "anna").addParam("password", "other");
        again.execute();
        assertFalse(again.isSuccessful());
        assertEquals("The user name is already taken.", again.getError());
    }

    @Test
    public void undeclaredParametersAreRefusedBeforeSending() {
        try {
            // addParam checks the name against the endpoint's declared parameters and throws at
            // once, before any request, with the name in the message.
            new ApiCall(ApiEndpoint.CheckCollection).addParam("titleid", "1");
            throw new AssertionError("an undeclared parameter was accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("titleid"));
        }
    }

    @Test
    public void everyWriteMovesTheCollectionsSynchronizedDate() {
        AppSettings.instance.saveCredentials("anna", "secret");
        String before = server.getSynchronizedDate("anna");
        // No parameters are added; the account comes from the credentials saved just above.
        ApiCall clear = new ApiCall(ApiEndpoint.ClearCollection);
        clear.execute();
        assertTrue(clear.getError(), clear.isSuccessful());
        // A write moves the stored date, and the reply reports the new value.
        assertNotEquals(before, server.getSynchronizedDate("anna"));
        assertEquals(server.getSynchronizedDate("anna"), reply(clear).get("SynchronizedDate"));
    }

    @Test
    public void legacyStatusCommandsReadTheResponseAttributes() {
        AppSettings.instance.saveCredentials("anna", "secret");
        HashMap<String, String> params = new HashMap<>();
        params.put("displayname", "Anna");
        params.put("newpassword", "");
        // sendCommand appends any error text here and returns the response's attributes as a map;
        // an empty buffer means success.
        StringBuffer errors = new StringBuffer();
        HashMap status = new CommandResponseParser().sendCommand(CommandResponseParser.Command.CommandChangeUserDetails, params, errors, 30000);
        assertEquals("", errors.toString());
        assertEquals(server.getSynchronizedDate("anna"), status.get("SynchronizedDate"));

        AppSettings.instance.saveCredentials("anna", "wrong");
        // Clears the first call's text so the next assertion sees only the new error.
        errors.setLength(0);
        new CommandResponseParser().sendCommand(CommandResponseParser.Command.CommandChangeUserDetails, params, errors, 30000);
        assertEquals("Invalid user name or password.", errors.toString());
    }
}
