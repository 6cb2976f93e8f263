/*
 * Feeds literal XML strings to ApiResponse.parseXml and checks the result code, messages and flags
 * it takes from the Response element's status and attributes. read builds a fresh response for
 * each string, so no state carries over between cases. The cases cover a failed status, a nochange
 * status, the validation and password flags, and replies that are empty, lack a Response root or
 * carry a DOCTYPE.
 */
package parts.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import api.response.ResultCode;
import app.api.ApiResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules by which the transport reads a reply's Response element. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiResponseRulesTest {

    private static ApiResponse read(String xml) {
        ApiResponse response = new ApiResponse();
        response.parseXml(xml);
        return response;
    }

    @Test
    public void failedStatusCarriesTheServersMessage() {
        ApiResponse response = read("<Response status=\"failed\">Invalid user name or password.</Response>");
        // Status failed maps to the service error code, and the element's text becomes the error
        // message.
        assertEquals(ResultCode.MYMOVIES_SERVICE_ERROR, response.getResultCode());
        assertEquals("Invalid user name or password.", response.getErrorMessage());
    }

    @Test
    public void noChangeIsASuccessThatKeepsItsMessage() {
        // Nochange counts as success, and the test expects its text and the SynchronizedDate
        // string exactly as they were sent.
        ApiResponse response = read("<Response status=\"nochange\" SynchronizedDate=\"1/2/2026 3:04:05 PM\">same</Response>");
        assertEquals(ResultCode.NO_ERROR, response.getResultCode());
        assertEquals("same", response.getNoChangeMessage());
        assertEquals("1/2/2026 3:04:05 PM", response.getSyncedDate());
    }

    @Test
    public void validationFlagsAskForANewLogin() {
        // The flags match regardless of case, so "TRUE" and "true" both set them, while "no" does
        // not.
        ApiResponse response = read("<Response status=\"failed\" validationfailed=\"TRUE\" passwordchanged=\"true\">x</Response>");
        assertTrue(response.isValidationFailed());
        assertTrue(response.isPasswordChanged());
        assertFalse(read("<Response status=\"ok\" validationfailed=\"no\"/>").isValidationFailed());
    }

    @Test
    public void repliesWithoutResponseOrWithADoctypeAreRefused() {
        assertEquals(ResultCode.FAILED_PARSE_XML_TO_DOM, read("<Reply/>").getResultCode());
        assertEquals(ResultCode.FAILED_PARSE_XML_TO_DOM, read("").getResultCode());
        // The DOCTYPE declares an internal entity; the whole reply must be refused, so the
        // entity's text never reaches the no-change message.
        ApiResponse doctype = read("<!DOCTYPE r [<!ENTITY e \"x\">]><Response status=\"ok\">&e;</Response>");
        assertEquals(ResultCode.FAILED_PARSE_XML_TO_DOM, doctype.getResultCode());
        assertNull(doctype.getNoChangeMessage());
    }
}
