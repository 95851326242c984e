/*
 * A welcome page whose only customization is the welcome_2 layout.
 */
package co.beldaro.liahona

class Welcome2Fragment : WelcomeFragment() {

    override val layout: Int
        get() = R.layout.welcome_2

}
