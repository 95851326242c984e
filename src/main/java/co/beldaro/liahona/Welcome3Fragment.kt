/*
 * A welcome page whose only customization is the welcome_3 layout.
 */
package co.beldaro.liahona

class Welcome3Fragment : WelcomeFragment() {

    override val layout: Int
        get() = R.layout.welcome_3

}
