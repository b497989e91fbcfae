package jp.co.cytatra.purchase_library

/**
 * Exception thrown when encountering an invalid Base64 string.
 */
class Base64DecoderException : Exception {
    constructor() : super()
    constructor(s: String) : super(s)

    companion object {
        // Fixed serialization version for this Serializable exception; changing it makes
        // previously serialized instances unreadable.
        private const val serialVersionUID = 1L
    }
}
