// Written by hand in the shape the data-binding compiler generates (no Android Gradle Plugin here):
// DataBindingUtil asks it for the binding of a layout.
package androidx.databinding

import android.view.View
import com.gujarat.board.android.R
import com.gujarat.board.android.databinding.FragmentPaperAwsBinding

class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        if (layoutId == R.layout.fragment_paper_aws) FragmentPaperAwsBinding(component, view) else null

    override fun getDataBinder(component: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
