package api.response

/**
 * Outcome of one server call as seen by the transport (ApiResponse.resultCode).
 */
enum class ResultCode {
    NO_ERROR,
    COMMUNICATION_WITH_SERVER_ERROR,
    FAILED_PARSE_XML_TO_DOM,
    MYMOVIES_SERVICE_ERROR
}
