// Stand-in for the ShowTipsView library, which no registry here serves: after the delay, a
// dimmed overlay over the activity shows the title and description below the target view and a
// button that closes the tip.
package net.frederico.showtipsview

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * ShowTipsBuilder fills a ShowTipsView's fields and build() returns it; show(activity) waits delay
 * milliseconds on the main looper, pads its content below the target's window position and adds
 * itself over the activity's decor view until its button removes it.
 */
class ShowTipsBuilder(activity: Activity?) {
    private val tip = ShowTipsView(activity!!)

    fun setTarget(target: View) = apply { tip.target = target }
    fun setTitle(title: String) = apply { tip.title = title }
    fun setDescription(description: String) = apply { tip.description = description }
    fun setDelay(delay: Int) = apply { tip.delay = delay }
    fun setBackgroundAlpha(alpha: Int) = apply { tip.backgroundAlpha = alpha }
    fun setButtonText(text: String) = apply { tip.buttonText = text }
    fun setCloseButtonColor(color: Int) = apply { tip.buttonColor = color }
    fun setCloseButtonTextColor(color: Int) = apply { tip.buttonTextColor = color }
    fun build() = tip
}

class ShowTipsView(activity: Activity) : LinearLayout(activity) {
    var target: View? = null
    var title = ""
    var description = ""
    var delay = 0
    var backgroundAlpha = 0
    var buttonText = ""
    var buttonColor = 0
    var buttonTextColor = Color.WHITE

    fun show(activity: Activity?) {
        Handler(Looper.getMainLooper()).postDelayed({
            orientation = VERTICAL
            gravity = Gravity.END
            isClickable = true
            setBackgroundColor(Color.argb(backgroundAlpha, 0, 0, 0))
            val location = IntArray(2)
            target?.getLocationInWindow(location)
            setPadding(32, location[1] + (target?.height ?: 0), 32, 0)
            addView(TextView(context).apply { text = title; textSize = 20f; setTextColor(Color.WHITE) })
            addView(TextView(context).apply { text = description; setTextColor(Color.WHITE) })
            addView(Button(context).apply {
                text = buttonText
                setBackgroundColor(buttonColor)
                setTextColor(buttonTextColor)
                setOnClickListener { (this@ShowTipsView.parent as ViewGroup).removeView(this@ShowTipsView) }
            })
            (activity!!.window.decorView as ViewGroup).addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }, delay.toLong())
    }
}
