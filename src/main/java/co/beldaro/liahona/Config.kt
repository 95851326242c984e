/*
 * Holds the API base address, the site root and legal page addresses as constants.
 */
package co.beldaro.liahona

object Config {
    const val HOST = "https://api.app.example/api/"
    const val SITE = "https://app.example/"

    const val PRIVACY = "https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID"
    const val TERMS_OF_SERVICE = "https://app.example/terms-of-service"
}
