/*
 * A ViewPager subclass that adds nothing beyond the two constructors used from code and from
 * layout inflation.
 */
package co.beldaro.liahona

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class KKViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
