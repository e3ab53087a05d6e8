// Written by hand in the shape the data-binding compiler generates (no Android Gradle Plugin here):
// the app has no binding adapters, so the component is empty.
package androidx.databinding

interface DataBindingComponent
