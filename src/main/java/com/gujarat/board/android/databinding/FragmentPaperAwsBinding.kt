// Written by hand in the shape the data-binding compiler generates (no Android Gradle Plugin here)
// for layout fragment_paper_aws, with the views the fragment binds.
package com.gujarat.board.android.databinding

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.gujarat.board.android.R

class FragmentPaperAwsBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {
    @JvmField
    val toolBar: Toolbar = root.findViewById(R.id.toolBar)

    @JvmField
    val finalreviseImage: ImageView = root.findViewById(R.id.finalreviseImage)

    init {
        setRootTag(root)
    }

    override fun executeBindings() {}

    override fun hasPendingBindings(): Boolean = false

    override fun invalidateAll() {}

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean = false
}
