/*
 * A welcome page whose only customization is the welcome_1 layout.
 */
package co.beldaro.liahona

class Welcome1Fragment : WelcomeFragment() {

    override val layout: Int
        get() = R.layout.welcome_1

}
