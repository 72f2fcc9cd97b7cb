package com.zenderix.android

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class EsiApplication : Hilt_EsiApplication()
