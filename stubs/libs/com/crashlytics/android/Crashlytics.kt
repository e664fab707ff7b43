// Stand-in for the Crashlytics kit (not served here): nothing is collected or sent.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
