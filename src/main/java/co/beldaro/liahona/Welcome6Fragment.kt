/*
 * A welcome page whose only customization is the welcome_6 layout.
 */
package co.beldaro.liahona

class Welcome6Fragment : WelcomeFragment() {

    override val layout: Int
        get() = R.layout.welcome_6

}
