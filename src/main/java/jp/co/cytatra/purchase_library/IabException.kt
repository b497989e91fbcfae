package jp.co.cytatra.purchase_library

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it the IabResult (an error).
 * To get the result, use getResult().
 */
class IabException(val result: IabResult, cause: Exception? = null) : Exception(result.message, cause) {

    /**
     * Wraps the code and message in an IabResult, whose message also becomes this exception's
     * message, with no cause.
     */
    constructor(response: Int, message: String) :
            this(IabResult(response, message))

    constructor(response: Int, message: String, cause: Exception) :
            this(IabResult(response, message), cause)

}
