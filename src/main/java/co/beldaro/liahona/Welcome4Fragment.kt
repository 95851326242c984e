/*
 * A welcome page whose only customization is the welcome_4 layout.
 */
package co.beldaro.liahona

class Welcome4Fragment : WelcomeFragment() {

    override val layout: Int
        get() = R.layout.welcome_4

}
