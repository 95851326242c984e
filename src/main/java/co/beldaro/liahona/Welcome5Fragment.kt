/*
 * A welcome page whose only customization is the welcome_5 layout.
 */
package co.beldaro.liahona

class Welcome5Fragment : WelcomeFragment() {

    override val layout: Int
        get() = R.layout.welcome_5

}
