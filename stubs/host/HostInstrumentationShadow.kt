// Stand-in for the step of Android's ActivityThread that Robolectric leaves out: before
// Application.onCreate, Android installs the content providers that the app's manifest declares
// (here FirebaseInitProvider, which starts the default FirebaseApp), in a process that has none yet.
// robolectric.properties registers it.
package com.bravenor.chat.host

import android.app.Application
import android.app.Instrumentation
import android.content.ContentProvider
import android.content.pm.PackageManager
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(Instrumentation::class)
class HostInstrumentationShadow : ShadowInstrumentation() {
    @Implementation
    fun callApplicationOnCreate(application: Application) {
        FirebaseApp.clearInstancesForTest()
        val packageInfo = application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PROVIDERS)
        for (provider in packageInfo.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
        Shadow.directlyOn<Any, Instrumentation>(realObject, Instrumentation::class.java, "callApplicationOnCreate",
            ClassParameter.from(Application::class.java, application))
    }
}
